/**
 * An archive of which ArchiveBrowser lists the entry names, read when the archive is opened.
 */
public abstract class ArchiveSource
{
    String path;
    /**
     * Set by each subclass constructor; getNames hands out this same array.
     */
    String[] names;

    public String[] getNames()
    {
        return names;
    }
}
