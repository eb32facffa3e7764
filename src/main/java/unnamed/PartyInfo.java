package unnamed;

import java.util.Objects;

/**
 * A seller or buyer in a gun sale: a name and one identification (its kind, e.g. "Driver's
 * License", and its value). Stored by AttachmentStore. Text fields never hold null.
 */
public class PartyInfo implements Party
{
    private String id;
    private String name;
    private String idKind;
    private String idValue;

    public PartyInfo()
    {
        initialize();
    }

    /**
     * Clears every field: no id and "" for the text.
     */
    public void initialize()
    {
        id = null;
        name = "";
        idKind = "";
        idValue = "";
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name == null ? "" : name;
    }

    public String getIdKind()
    {
        return idKind;
    }

    public void setIdKind(String idKind)
    {
        this.idKind = idKind == null ? "" : idKind;
    }

    public String getIdValue()
    {
        return idValue;
    }

    public void setIdValue(String idValue)
    {
        this.idValue = idValue == null ? "" : idValue;
    }

    public void setIdentificationKind(String idKind)
    {
        setIdKind(idKind);
    }

    public void setIdentification(String idValue)
    {
        setIdValue(idValue);
    }

    @Override
    public String getDetails()
    {
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{name, idKind, idValue})
        {
            if (!part.trim().isEmpty())
            {
                if (details.length() > 0)
                {
                    details.append(' ');
                }
                details.append(part.trim());
            }
        }
        return details.toString();
    }

    /**
     * Compares name and identification; the stored id plays no part.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        PartyInfo other = (PartyInfo) o;
        return name.equals(other.name) && idKind.equals(other.idKind)
                && idValue.equals(other.idValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, idKind, idValue);
    }

    @Override
    public String toString()
    {
        return getDetails();
    }
}
