package ralrarex.android.framework.asset;

/** A loaded asset; the map screen only declares a field of this type. */
public class Resource
{
}
