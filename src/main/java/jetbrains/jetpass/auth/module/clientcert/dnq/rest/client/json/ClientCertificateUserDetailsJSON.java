/*
 * A mutable carrier for one user's certificate details, passed to the details serializer to
 * create, update or resolve stored details. Every field starts null. In an update only non-null
 * fields are written, so setting just disabled leaves the stored thumbprint and e-mail in place.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json;

import jetbrains.jetpass.api.authority.details.User;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails;

/**
 * REST body of a user's client-certificate details.
 */
public class ClientCertificateUserDetailsJSON implements ClientCertificateUserDetails {
    private String id;
    private EmailContact email;
    /**
     * Resolving reads only this module's id. A null or unknown id throws ItemNotFoundException.
     */
    private AuthModule authModule;
    private User user;
    /**
     * Required on create: null fails with an empty-field error, and a thumbprint already stored
     * fails again. Resolving a blank one returns null rather than throwing.
     */
    private String thumbprint;
    private String commonName;
    private Boolean disabled;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public EmailContact getEmail() { return email; }
    public void setEmail(EmailContact email) { this.email = email; }

    public AuthModule getAuthModule() { return authModule; }
    public void setAuthModule(AuthModule authModule) { this.authModule = authModule; }

    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }

    public String getThumbprint() { return thumbprint; }
    public void setThumbprint(String thumbprint) { this.thumbprint = thumbprint; }

    public String getCommonName() { return commonName; }
    public void setCommonName(String commonName) { this.commonName = commonName; }

    public Boolean isDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
}
