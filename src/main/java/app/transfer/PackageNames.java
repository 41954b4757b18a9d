/*
 * Supplies the fixed package-name string used for one-time transfer.
 */
package app.transfer;

public class PackageNames
{
    public static String getOneTimeTransferPackageName()
    {
        return "com.smarttransfer.onetimetransfer";
    }
}
