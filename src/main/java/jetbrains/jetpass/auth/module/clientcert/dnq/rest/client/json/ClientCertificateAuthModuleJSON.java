/*
 * A mutable carrier for the module's settings, used in both directions. The example and the tests
 * fill it through setters and hand the same object to the provider's createEntity and then
 * updateEntity. Every field starts null, and in an update a null keeps the stored value, so a
 * caller sets only what should change.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule;

/**
 * REST body of the client-certificate auth module.
 */
public class ClientCertificateAuthModuleJSON implements ClientCertificateAuthModule {
    private String id;
    private String name;
    private Boolean disabled;
    private Boolean allowedCreateNewUsers;
    private String certHeaderName;
    /**
     * The subject RDN the e-mail is read from. The tests show surrounding spaces trimmed on write,
     * and a default stored when it is left null at creation.
     */
    private String emailRdn;
    /**
     * Wrapped stored certificates. An empty list together with chain validation on is refused,
     * while null leaves the stored set alone.
     */
    private Iterable<Certificate> trustedIssuers;
    /**
     * When true the module needs at least one trusted issuer. An update that turns it on with no
     * issuers fails and leaves the stored module as it was.
     */
    private Boolean validateClientChain;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Boolean isDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }

    public Boolean isAllowedCreateNewUsers() { return allowedCreateNewUsers; }
    public void setAllowedCreateNewUsers(Boolean allowedCreateNewUsers) { this.allowedCreateNewUsers = allowedCreateNewUsers; }

    public String getCertHeaderName() { return certHeaderName; }
    public void setCertHeaderName(String certHeaderName) { this.certHeaderName = certHeaderName; }

    public String getEmailRdn() { return emailRdn; }
    public void setEmailRdn(String emailRdn) { this.emailRdn = emailRdn; }

    public Iterable<Certificate> getTrustedIssuers() { return trustedIssuers; }
    public void setTrustedIssuers(Iterable<Certificate> trustedIssuers) { this.trustedIssuers = trustedIssuers; }

    public Boolean getValidateClientChain() { return validateClientChain; }
    public void setValidateClientChain(Boolean validateClientChain) { this.validateClientChain = validateClientChain; }
}
