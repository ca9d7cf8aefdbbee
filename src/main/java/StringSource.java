/**
 * Always returns null, so callers must handle a null string.
 */
public final class StringSource{
    // Stub: always returns null.
    public static String readString(){        
        return null;
    }
}
