package unnamed;

import java.util.List;

/**
 * Defaults for the gun editor: the built-in action names, the models known for a manufacturer and
 * a template gun for a manufacturer and model. The templates and models come from the guns
 * already stored.
 */
public class ValueProvider
{
    public static final String[] actionNames = new String[]{"Semi-Automatic", "Bolt Action",
            "Lever Action", "Pump Action", "Break Action", "Single Action", "Double Action",
            "Double Action Only", "Single Shot", "Fully Automatic"};

    public static ValueProvider instance;

    public static synchronized ValueProvider getInstance()
    {
        if (instance == null)
        {
            instance = new ValueProvider();
        }
        return instance;
    }

    public String[] getActionNames()
    {
        return actionNames.clone();
    }

    /**
     * The built-in models of this manufacturer. There is no built-in catalogue, so the list is
     * empty; GunRepository.getModels adds the stored ones.
     */
    public String[] getModelsFor(String manufacturer)
    {
        return new String[0];
    }

    /**
     * A template from the most recently updated stored gun of this manufacturer and model (both
     * ignoring case): its action, calibers, type, value, barrel and finish. Null when no
     * stored gun matches or either text is blank.
     */
    public Firearm findByModel(String manufacturer, String model)
    {
        if (manufacturer == null || manufacturer.trim().isEmpty() || model == null
                || model.trim().isEmpty())
        {
            return null;
        }
        List<Firearm> sameModel = GunRepository.getInstance().search(
                GunRepository.SortOrder.LAST_UPDATE, model.trim(), GunRepository.SearchMode.Exact,
                "model");
        Firearm found = null;
        for (Firearm gun : sameModel)
        {
            if (gun.getManufacturer().trim().equalsIgnoreCase(manufacturer.trim()))
            {
                found = gun;
            }
        }
        if (found == null)
        {
            return null;
        }
        Firearm template = new Firearm();
        template.setAction(found.getAction());
        template.setCaliber(found.getCaliber());
        template.setSecondaryCaliber(found.getSecondaryCaliber());
        template.setType(found.getType());
        template.setValue(found.getValue());
        template.setBarrelLength(found.getBarrelLength());
        template.setMeasureUnit(found.getMeasureUnit());
        template.setFinish(found.getFinish());
        return template;
    }
}
