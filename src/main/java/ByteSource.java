/**
 * Always returns null, so callers must handle a null array.
 */
public final class ByteSource{
    // Stub: always returns null.
    public static byte[] readBytes(){        
        return null;
    }
}
