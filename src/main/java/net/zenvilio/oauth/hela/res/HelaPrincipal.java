/*
 * Serializable principal for a logged-in user that carries a username, full name, email and role
 * names. Token builds one from a parsed payload.
 */
package net.zenvilio.oauth.hela.res;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

public class HelaPrincipal implements Principal, Serializable {
    public static final String HELA_LOGGED_IN = "HELA_OAUTH.loggedSubject";

    private static final long serialVersionUID = -9059448888843247066L;
    private String name;
    private String fullName;
    private String email;
    private List<String> roles;

    /**
     * The roles list is stored as passed in, so getRoles hands back that same list and changes to
     * it show here.
     */
    public HelaPrincipal(String name, String fullName, String email, List<String> roles) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.roles = roles;
    }
 
    /**
     * Name-only form: fullName and email stay null, and roles starts as an empty, mutable list.
     */
    public HelaPrincipal(String name) {
        this.name = name;
        this.roles = new ArrayList<String>();
    }

    @Override
    public String getName() {
        return name;
    }
 
    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getRoles() {
        return roles;
    }
}
