package unnamed;

public final class SmtpUriHandler extends UriHandler {

    @Override
    public MailSpec parseSmtpUri(Request request) {
        String uriString = getUriString(request);
        // Only the all-lowercase or all-uppercase scheme is accepted; mixed case like "Smtp:"
        // returns null.
        if (!(uriString.startsWith("smtp:") || uriString.startsWith("SMTP:")))
            return null;
        return parseServer(uriString.substring(5));
    }

    private MailSpec parseServer(String host) {
        String user = null;
        String password = null;
        // Splits "host:user:password" at the first two colons, so the password keeps later colons:
        // "mx:bob:a:b" gives host "mx", user "bob", password "a:b".
        int userSep = host.indexOf(':');
        if (userSep >= 0) {
            String userSub = host.substring(userSep+1);
            host = host.substring(0, userSep);
            userSep = userSub.indexOf(':');
            if (userSep >= 0) {
                password = userSub.substring(userSep+1);
                user = userSub.substring(0,userSep);
            } else {
                user = userSub;
            }
        }
        return new MailSpec(new String[] { host }, null, null, user, password);
    }
}
