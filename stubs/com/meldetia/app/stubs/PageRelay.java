// The start: launches MainActivity under Robolectric with the stand-ins and plays the page. Each line
// of the file named by -Dpage is a message as the page would post it: {"pluginId", "methodName",
// "options"}, with "async": true to post the next line before this one's reply. It prints, one line
// each and in order, every reply and event that the page receives and every activity that the app
// starts. -Dserve names the folder that the HTTPS stand-in serves (FOLDER/<host>/<path>).
package com.meldetia.app.stubs;

import com.meldetia.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageRelay {
    private int printed;

    @Test
    public void play() throws Exception {
        String messages = System.getProperty("page", ""), served = System.getProperty("serve", "");
        if (messages.isEmpty()) throw new IllegalArgumentException("Name the page's messages with -Dpage=FILE");
        HttpsStandIn.serve(served.isEmpty() ? null : new File(served));
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<String> waiting = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(messages), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            String pluginId = message.getString("pluginId"), methodName = message.getString("methodName");
            String callbackId = page.post(pluginId, methodName, message.optJSONObject("options"));
            if (page.answers(pluginId, methodName)) waiting.add(callbackId);
            if (message.optBoolean("async")) continue;
            for (String id : waiting) page.reply(id);
            waiting.clear();
            print(page);
        }
        for (String id : waiting) page.reply(id);
        print(page);
    }

    private void print(Page page) throws Exception {
        page.settle();
        for (; printed < page.log().size(); printed++) System.out.println(page.log().get(printed));
    }
}
