package unnamed;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a date written as text by a person or another program: the local medium, long and short
 * date styles (the CSV export writes the medium one), then a few common fixed patterns.
 */
public class DateParser
{
    public static final String[] PATTERNS = new String[]{"yyyy-MM-dd", "MM/dd/yyyy", "M/d/yy",
            "MMM d, yyyy", "MMMM d, yyyy", "d MMM yyyy", "dd.MM.yyyy", "yyyy/MM/dd"};

    /**
     * Null when the text is null, blank or matches no format. The whole text must match.
     */
    public static Date parse(String text)
    {
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        String trimmed = text.trim();
        for (DateFormat format : formats())
        {
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length())
            {
                return date;
            }
        }
        return null;
    }

    private static List<DateFormat> formats()
    {
        List<DateFormat> formats = new ArrayList<>();
        formats.add(DateFormat.getDateInstance(DateFormat.MEDIUM));
        formats.add(DateFormat.getDateInstance(DateFormat.LONG));
        formats.add(DateFormat.getDateInstance(DateFormat.SHORT));
        for (String pattern : PATTERNS)
        {
            formats.add(new SimpleDateFormat(pattern, Locale.US));
        }
        return formats;
    }
}
