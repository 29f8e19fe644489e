package com.meldetia.app;

import com.meldetia.app.stubs.HttpsStandIn;
import com.meldetia.app.stubs.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Launches MainActivity as the host does, with the page and the HTTPS stand-in serving a fresh folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    protected File served;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Page page;

    @Before
    public void launch() throws Exception {
        // The runtime is a process-wide singleton; each test is a new process for the app.
        Field instance = FrontendRuntime.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static, and setAccessible lets set write the
        // field even when it is not public.
        instance.set(null, null);
        served = temporary.newFolder("served");
        HttpsStandIn.serve(served);
        relaunch();
    }

    protected void relaunch() throws Exception {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins are live before the Page is built on it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
    }

    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return page.reply(page.post(plugin, method, options));
    }

    /**
     * Fails with the whole reply as the message unless success is true. Returns an empty object
     * when data is absent or not an object, so callers can read fields without null checks.
     */
    protected JSONObject resolved(String plugin, String method, JSONObject options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The rejection's code, or its message where it has none. */
    protected String rejected(String plugin, String method, JSONObject options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        JSONObject error = reply.getJSONObject("error");
        // The message is read before the fallback applies, so an error must carry a message even
        // when it has a code.
        return error.optString("code", error.getString("message"));
    }

    /**
     * Arguments alternate String key and value; json("top", "#102030", "bottom", "#405060") gives
     * two keys, and an odd count runs past the array's end.
     */
    protected static JSONObject json(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
        return value;
    }

    protected File serve(String path, byte[] bytes) throws Exception {
        File file = new File(served, path);
        // Creates nested folders such as resources.example/downloads under served first; writing
        // again replaces the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
