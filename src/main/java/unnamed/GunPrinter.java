/*
 * Builds an HTML string for either a table of several guns or one gun's detail sheet, reading each
 * gun through GunRepository and, for the detail sheet, pictures through MediaManager. Both
 * builders pass text through escape and finish in printHtml, which renders the page in a WebView
 * and starts a print job once loading completes. pendingPage holds the WebView between the load
 * and that callback. Blank values are dropped from the detail sheet but appear as empty cells in
 * the table.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.Date;
import java.util.List;

/**
 * Printable pages of guns, handed to Android's print service (which can also save them as PDF):
 * a table of several guns, or one gun's details with its first two pictures.
 */
public class GunPrinter
{
    /**
     * The fields shown for a gun, in order.
     */
    public static final GunRepository.GunField[] LIST_FIELDS = new GunRepository.GunField[]{
            GunRepository.GunField.NAME_FIELD, GunRepository.GunField.MANUFACTURER_FIELD,
            GunRepository.GunField.MODEL_FIELD, GunRepository.GunField.SERIAL_NUMBER_FIELD,
            GunRepository.GunField.TYPE_FIELD, GunRepository.GunField.CALIBER_FIELD,
            GunRepository.GunField.DATE_FIELD};

    /**
     * Keeps the page being printed alive until the print service has taken it.
     */
    public static WebView pendingPage;

    /**
     * One table row per gun id, in the given order.
     */
    public static void printGuns(Activity activity, List<String> gunIds)
    {
        // The header row is built from LIST_FIELDS labels, so its columns line up with the cells
        // that listValues produces.
        StringBuilder html = new StringBuilder();
        html.append("<html><body><h2>Guns</h2><table border=\"1\" cellpadding=\"4\""
                + " style=\"border-collapse:collapse\"><tr>");
        for (GunRepository.GunField field : LIST_FIELDS)
        {
            html.append("<th>").append(escape(activity.getString(field.getLabelResId())))
                    .append("</th>");
        }
        html.append("</tr>");
        for (String gunId : gunIds)
        {
            Firearm gun = GunRepository.getInstance().findById(gunId);
            // Ids with no stored gun are skipped, so the table can have fewer rows than ids; an
            // empty list prints only the header.
            if (gun == null)
            {
                continue;
            }
            html.append("<tr>");
            // listValues returns values in LIST_FIELDS order; reordering one without the other
            // shifts cells under the wrong headers.
            for (String value : listValues(activity, gun))
            {
                html.append("<td>").append(escape(value)).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table></body></html>");
        printHtml(activity, "Guns", html.toString());
    }

    /**
     * The gun's details and its first two pictures.
     */
    public static void printGun(Activity activity, String gunId)
    {
        Firearm gun = GunRepository.getInstance().findById(gunId);
        if (gun == null)
        {
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<html><body><h2>").append(escape(GunRepository.getDisplayName(gun)))
                .append("</h2><table cellpadding=\"4\">");
        // appendRow drops empty values, so fields left blank do not appear on the sheet at all.
        appendRow(activity, html, GunRepository.GunField.NAME_FIELD, gun.getName());
        appendRow(activity, html, GunRepository.GunField.MANUFACTURER_FIELD, gun.getManufacturer());
        appendRow(activity, html, GunRepository.GunField.MODEL_FIELD, gun.getModel());
        appendRow(activity, html, GunRepository.GunField.SERIAL_NUMBER_FIELD, gun.getSerialNumber());
        appendRow(activity, html, GunRepository.GunField.TYPE_FIELD, gun.getType());
        appendRow(activity, html, GunRepository.GunField.ACTION_FIELD, gun.getAction());
        appendRow(activity, html, GunRepository.GunField.CALIBER_FIELD, gun.getCaliber());
        appendRow(activity, html, GunRepository.GunField.SECONDARY_CALIBER_FIELD,
                gun.getSecondaryCaliber());
        // A 0 length is passed as "" and omitted. Otherwise 16.5 with CENTIMETERS becomes "16.5
        // cm" through MeasureUnit.toString.
        appendRow(activity, html, GunRepository.GunField.BARREL_LENGTH_FIELD,
                gun.getBarrelLength() == 0F ? "" : gun.getBarrelLength() + " " + gun.getMeasureUnit());
        appendRow(activity, html, GunRepository.GunField.FINISH_FIELD, gun.getFinish());
        // Year 0 is treated as unknown and omitted; 1994 prints as "1994".
        appendRow(activity, html, GunRepository.GunField.YEAR_FIELD,
                gun.getYearOfManufacture() == 0L ? "" : String.valueOf(gun.getYearOfManufacture()));
        appendRow(activity, html, GunRepository.GunField.COUNTRY_FIELD, gun.getCountryOfManufacture());
        appendRow(activity, html, GunRepository.GunField.DATE_FIELD,
                formatDate(activity, gun.getDateAcquired()));
        appendRow(activity, html, GunRepository.GunField.COST_FIELD, gun.getCost());
        appendRow(activity, html, GunRepository.GunField.VALUE_FIELD, gun.getValue());
        // String.valueOf never yields "", so the rounds row always appears, showing "0" for a new
        // gun.
        appendRow(activity, html, GunRepository.GunField.ROUNDS_FIRED_FIELD,
                String.valueOf(gun.getRoundsFired()));
        appendRow(activity, html, GunRepository.GunField.NOTES_FIELD, gun.getNotes());
        html.append("</table>");

        // Images are looked up under the "guns" category with the gun's id, and at most the first
        // two ids are tried.
        String[] imageIds = MediaManager.getInstance().getImageIds("guns", gunId);
        for (int i = 0; i < imageIds.length && i < 2; i++)
        {
            byte[] image = MediaManager.getInstance().getMediaBytes(imageIds[i]);
            // An id whose bytes are null still uses up one of the two slots, so in that case at
            // most one picture is printed.
            if (image != null)
            {
                // Embedding the bytes as a base64 data URI keeps the page self-contained. NO_WRAP
                // omits line breaks so the attribute stays on one line.
                html.append("<p><img style=\"max-width:100%;max-height:400px\" src=\"data:image/jpeg;base64,")
                        .append(Base64.encodeToString(image, Base64.NO_WRAP)).append("\"/></p>");
            }
        }
        html.append("</body></html>");
        printHtml(activity, GunRepository.getDisplayName(gun), html.toString());
    }

    /**
     * Lays the page out in a WebView and, once it is loaded, hands it to the print service as a
     * job with this name.
     */
    public static void printHtml(final Activity activity, final String jobName, String html)
    {
        // A fresh WebView is created for each call, tied to the activity.
        final WebView page = new WebView(activity);
        // The client must be set before loading starts, or onPageFinished could be missed and no
        // job would be started.
        page.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                PrintManager printManager =
                        (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                // A null or empty job name falls back to "Gun Safe".
                String name = jobName == null || jobName.isEmpty() ? "Gun Safe" : jobName;
                printManager.print(name, view.createPrintDocumentAdapter(name),
                        new PrintAttributes.Builder().build());
                // Clearing the reference after the job is queued lets the WebView be released.
                pendingPage = null;
            }
        });
        // Assigned before loading so the view stays referenced while it loads. A second call
        // before the first finishes replaces this reference.
        pendingPage = page;
        // A null base URL is enough because everything, pictures included, is inline in the HTML.
        page.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Blank for a date that was never set (0 or Long.MIN_VALUE).
     */
    public static String formatDate(Context context, long millis)
    {
        // Both unset markers print blank, so 0 gives "". Any other value is formatted with the
        // device's medium date style.
        if (millis == 0L || millis == Long.MIN_VALUE)
        {
            return "";
        }
        return DateFormat.getMediumDateFormat(context).format(new Date(millis));
    }

    public static String escape(String text)
    {
        // Encoding comes before the newline replacement, so the inserted <br/> is not escaped. For
        // example, "A&B\nC" becomes "A&amp;B<br/>C".
        return text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br/>");
    }

    private static String[] listValues(Context context, Firearm gun)
    {
        // Values are listed in the same order as LIST_FIELDS: name, manufacturer, model, serial
        // number, type, caliber, acquired date.
        return new String[]{gun.getName(), gun.getManufacturer(), gun.getModel(),
                gun.getSerialNumber(), gun.getType(), gun.getCaliber(),
                formatDate(context, gun.getDateAcquired())};
    }

    private static void appendRow(Context context, StringBuilder html,
                                  GunRepository.GunField field, String value)
    {
        // Empty and null values produce no row, unlike the bill of sale, which prints blank rows.
        if (value == null || value.isEmpty())
        {
            return;
        }
        html.append("<tr><td><b>").append(escape(context.getString(field.getLabelResId())))
                .append("</b></td><td>").append(escape(value)).append("</td></tr>");
    }
}
