/*
 * Callback through which an implementer receives a list of CompanyDetail records.
 */
package net.talrolor.panic.button.interfaces;

import java.util.ArrayList;

import net.talrolor.panic.button.modal.CompanyDetail;

public interface GetCompaniesList {
    void processList(ArrayList<CompanyDetail> companyList);
}
