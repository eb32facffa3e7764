package unnamed;

import java.util.Map;

/**
 * This object renders a CODE93 code as a {@link BitMatrix}.
 */
public class Code93Writer extends OneDimensionalCodeWriter {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType,?> hints) {
        if (format != BarcodeFormat.CODE_93) {
            throw new IllegalArgumentException("Can only encode CODE_93, but got " + format);
        }
        return super.encode(contents, format, width, height, hints);
    }

    @Override
    public boolean[] encode(String contents) {
        int length = contents.length();
        // Inputs longer than 80 characters are rejected before the output array is sized.
        if (length > 80) {
            throw new IllegalArgumentException(
                    "Requested contents should be less than 80 digits long, but got " + length);
        }

        int[] widths = new int[9];
        // data, start, stop and two check characters of 9 modules each, plus the termination bar
        int codeWidth = (contents.length() + 2 + 2) * 9 + 1;

        // Index 47, '*' in the alphabet, is the pattern for both the start and the stop character.
        int startPattern = Code93Reader.CHARACTER_ENCODINGS[47];
        h(startPattern, widths);
        // For "AB" the array holds (2 + 4) * 9 + 1 = 55 modules.
        boolean[] result = new boolean[codeWidth];
        int pos = appendPattern(result, 0, widths);

        for (int i = 0; i < length; i++) {
            // The alphabet position doubles as the index into CHARACTER_ENCODINGS. A character
            // outside the alphabet gives -1 and an ArrayIndexOutOfBoundsException.
            int indexInString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(i));
            h(Code93Reader.CHARACTER_ENCODINGS[indexInString], widths);
            pos += appendPattern(result, pos, widths);
        }

        // Compute check digit
        int check1 = g(contents, 20);
        h(Code93Reader.CHARACTER_ENCODINGS[check1], widths);
        pos += appendPattern(result, pos, widths);

        // Compute 2nd check digit (over the contents followed by the first check character)
        int check2 = g(contents + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".charAt(check1), 15);
        h(Code93Reader.CHARACTER_ENCODINGS[check2], widths);
        pos += appendPattern(result, pos, widths);

        h(Code93Reader.CHARACTER_ENCODINGS[47], widths); // stop character
        pos += appendPattern(result, pos, widths);

        // This is the last module, at index codeWidth - 1.
        result[pos] = true; // termination bar

        return result;
    }

    // Weighted checksum: weights run 1..maxWeight from the last character backwards, then wrap.
    public static int g(String contents, int maxWeight) {
        int index = contents.length() - 1;
        int total = 0;
        int weight = 1;
        for (; index >= 0; index--) {
            total += "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(index)) * weight;
            if (++weight > maxWeight) {
                weight = 1;
            }
        }
        // Example: "AB" with maxWeight 20 gives 11*1 + 10*2 = 31, and 31 % 47 = 31. The result
        // always lies in 0..46, so it indexes both the alphabet and the encodings.
        return total % 47;
    }

    // Expands the 9 low bits of the pattern into the sink, most significant first.
    public static void h(int pattern, int[] sink) {
        for (int i = 0; i < 9; i++) {
            sink[i] = (1 << (8 - i) & pattern) == 0 ? 0 : 1;
        }
    }

    public static int appendPattern(boolean[] target, int pos, int[] bits) {
        for (int bit : bits) {
            target[pos++] = bit != 0;
        }
        // Always returns 9, the module count of one character. Callers advance pos by this value,
        // so bits must hold exactly 9 entries.
        return 9;
    }

}
