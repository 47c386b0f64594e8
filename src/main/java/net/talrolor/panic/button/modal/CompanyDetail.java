/*
 * Plain data holder for one security company entry: five String fields, each with a getter and a
 * setter, with no validation or conversion. The fields are package-private, so classes in this
 * package can read or write them without going through the accessors.
 */
package net.talrolor.panic.button.modal;

public class CompanyDetail {
    String securityNumber;
    String companyName;
    String isResponderPartner;
    String companyImage;
    String countryName;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getIsResponderPartner() {
        return isResponderPartner;
    }

    public void setIsResponderPartner(String isResponderPartner) {
        this.isResponderPartner = isResponderPartner;
    }

    public String getCompanyImage() {
        return companyImage;
    }

    public void setCompanyImage(String companyImage) {
        this.companyImage = companyImage;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSecurityNumber() {
        return securityNumber;
    }

    public void setSecurityNumber(String securityNumber) {
        this.securityNumber = securityNumber;
    }
}
