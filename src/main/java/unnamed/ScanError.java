package unnamed;

public final class ScanError extends ResultCode {

    public final String message;
    public final boolean codeSet;
    public final int code;

    /**
     * This form leaves code at 0 with codeSet false, so check isCodeSet before relying on getCode.
     */
    public ScanError(final int code, final String message) {
        super(code);
        this.message = message;
        codeSet = false;
        this.code = 0;
    }

    public ScanError(final int errorCode, final String message, final int code) {
        // errorCode goes to the superclass; code is a separate value.
        super(errorCode);
        codeSet = true;
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean isCodeSet() {
        return codeSet;
    }

}
