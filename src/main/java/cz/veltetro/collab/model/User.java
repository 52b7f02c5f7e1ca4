/*
 * Holds a user's nickname in a package-private field.
 */
package cz.veltetro.collab.model;

public class User {
    String nick;
}
