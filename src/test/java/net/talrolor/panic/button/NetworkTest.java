package net.talrolor.panic.button;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import net.talrolor.panic.button.image.MultipartUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void multipartUploadRegistersAUserThatAFormPostFinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        File photo = new File(app.getCacheDir(), "me.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }

        MultipartUtility upload = new MultipartUtility(app.getString(R.string.registration_url), "UTF-8");
        upload.addFilePart("file", photo);
        upload.addFormField("user_imei", Device.IMEI);
        upload.addFormField("user_fname", "Thandi €");
        JSONObject registered = new JSONObject(upload.finish());
        assertEquals("1", registered.getString("success"));

        HashMap<String, String> form = new HashMap<>();
        form.put("user_imei", Device.IMEI);
        form.put("security_company_name", "911 Security & Co");
        JSONObject found = new JSONObject(new RestApi().getResponseNew(app.getString(R.string.get_user_details_url), form));
        JSONObject user = found.getJSONObject("user_info");
        assertEquals("Thandi €", user.getString("user_fname"));
        assertEquals(registered.getString("user_id"), user.getString("user_id"));
        try (InputStream in = new URL(user.getString("user_photo")).openStream()) {
            assertEquals(new String(bytes, "ISO-8859-1"), new String(in.readAllBytes(), "ISO-8859-1"));
        }

        form.put("user_imei", "000000000000000");
        assertEquals("User not Found", new JSONObject(new RestApi()
                .getResponseNew(app.getString(R.string.get_user_details_url), form)).getString("error"));
    }

    @Test
    public void unreachableUrlGivesEmptyBody() {
        assertEquals("", new RestApi().getResponseNew("https://unreachable.example/x.php", new HashMap<String, String>()));
    }
}
