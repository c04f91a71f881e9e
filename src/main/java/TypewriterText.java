/**
 * One wrapped line of a MessageBox.
 */
public final class TypewriterText
{

    /**
     * The MessageBox whose lines hold this one.
     */
    MessageBox owner;
    /**
     * Already wrapped to fit the box.
     */
    String text;

    public TypewriterText(MessageBox messageBox, String s)
    {
        owner = messageBox;
        text = s;
    }
}
