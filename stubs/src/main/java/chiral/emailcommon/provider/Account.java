package chiral.emailcommon.provider;

/**
 * Stand-in for the outside library chiral.emailcommon: an e-mail account, and the columns of its
 * rows.
 */
public final class Account {

    public static final String[] PROJECTION = {"_id", "displayName", "emailAddress"};
}
