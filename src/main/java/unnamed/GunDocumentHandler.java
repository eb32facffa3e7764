package unnamed;

import android.app.Activity;

/**
 * The bill of sale of a sold gun: the gun, the seller and buyer with their identification, the
 * price, date and notes of the sale, and lines to sign. It goes to the print service, which can
 * also save it as PDF.
 */
public class GunDocumentHandler
{
    /**
     * Builds the bill of sale from the stored gun and its stored parties, so the sale must be
     * saved first.
     */
    public static void openNflDocument(Activity activity, String gunId)
    {
        Firearm gun = GunRepository.getInstance().findById(gunId);
        if (gun == null)
        {
            return;
        }
        PartyInfo seller = AttachmentStore.loadParty(gunId, AttachmentStore.PartyRole.SELLER);
        PartyInfo buyer = AttachmentStore.loadParty(gunId, AttachmentStore.PartyRole.BUYER);

        StringBuilder html = new StringBuilder();
        html.append("<html><body><h2>Bill of Sale</h2>");
        html.append("<h3>Firearm</h3><table cellpadding=\"4\">");
        appendRow(html, "Manufacturer", gun.getManufacturer());
        appendRow(html, "Model", gun.getModel());
        appendRow(html, "Serial Number", gun.getSerialNumber());
        appendRow(html, "Type", gun.getType());
        appendRow(html, "Action", gun.getAction());
        appendRow(html, "Caliber", gun.getCaliber());
        html.append("</table>");
        appendParty(html, "Seller", seller);
        appendParty(html, "Buyer", buyer);
        html.append("<h3>Sale</h3><table cellpadding=\"4\">");
        appendRow(html, "Date of Sale", GunPrinter.formatDate(activity, gun.getDateSold()));
        appendRow(html, "Sale Price", gun.getSoldPrice());
        appendRow(html, "Notes", gun.getSoldNotes());
        html.append("</table>");
        html.append("<p><br/>Seller's signature: ______________________________</p>");
        html.append("<p><br/>Buyer's signature: ______________________________</p>");
        html.append("</body></html>");

        GunPrinter.printHtml(activity, "Bill of Sale " + GunRepository.getDisplayName(gun),
                html.toString());
    }

    private static void appendParty(StringBuilder html, String title, PartyInfo party)
    {
        html.append("<h3>").append(title).append("</h3><table cellpadding=\"4\">");
        appendRow(html, "Name", party == null ? "" : party.getName());
        appendRow(html, party == null || party.getIdKind().isEmpty() ? "Identification"
                : party.getIdKind(), party == null ? "" : party.getIdValue());
        html.append("</table>");
    }

    /**
     * Rows are printed even when blank, so the sheet can be filled in by hand.
     */
    private static void appendRow(StringBuilder html, String label, String value)
    {
        html.append("<tr><td><b>").append(GunPrinter.escape(label)).append("</b></td><td>")
                .append(value == null || value.isEmpty() ? "&nbsp;" : GunPrinter.escape(value))
                .append("</td></tr>");
    }
}
