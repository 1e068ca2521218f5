/*
 * Declares shared string constants for an action key, login and create values, user name and
 * password.
 */
package de.torteria.app;

public class Shared {
    public static final String ACTION = "Action";
    public static final String LOGIN = "Login";
    public static final String CREATE = "Create";
    public static final String USER_NAME = "UserName";
    public static final String PASSWORD = "Password";
}
