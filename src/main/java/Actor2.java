/**
 * One script variable: declared by a script's '?' command, read and set by name.
 */
public final class Actor2 {
    public String name;
    public int value;
}
