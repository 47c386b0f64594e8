package net.talrolor.panic.button.beanclass;

/** The get_crimes.php reply, for Gson: success and the crimes under data. */
public class ItemReport {
    private String success;
    private Data[] data;

    public String getSuccess() {
        return success;
    }

    public Data[] getData() {
        return data;
    }
}
