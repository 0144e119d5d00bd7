/*
 * Stand-in for the ZipLib class of the same name, which no registry serves: the name of an entry.
 */
package lib.zip.stream;

public class ZipEntryName
{
    String name;

    public ZipEntryName(String name)
    {
        this.name = name;
    }
}
