package w2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private DefaultHeartBeatController controller(boolean withConsumer) {
        FirebaseApp app = !FirebaseApp.getApps(context).isEmpty() ? FirebaseApp.getInstance() : FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        ComponentRuntime.Builder runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "agent/1", UserAgentPublisher.class))
                .addComponent(Component.of((Executor) Runnable::run, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(DefaultHeartBeatController.component());
        if (withConsumer) {
            runtime.addComponent(Component.intoSet(new HeartBeatConsumer() {}, HeartBeatConsumer.class));
        }
        return (DefaultHeartBeatController) runtime.build().get(HeartBeatController.class);
    }

    private static JSONObject decode(String header) throws Exception {
        byte[] zipped = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new JSONObject(new Scanner(new GZIPInputStream(new ByteArrayInputStream(zipped))).useDelimiter("\\A").next());
    }

    @Test
    public void recordedHeartbeatComesBackInTheHeaderOnce() throws Exception {
        DefaultHeartBeatController controller = controller(true);
        controller.registerHeartBeat();
        JSONObject header = decode(controller.getHeartBeatsHeader().getResult());
        assertEquals("2", header.getString("version"));
        assertEquals("agent/1", header.getJSONArray("heartbeats").getJSONObject(0).getString("agent"));
        assertEquals(1, header.getJSONArray("heartbeats").getJSONObject(0).getJSONArray("dates").length());

        assertEquals(0, decode(controller.getHeartBeatsHeader().getResult()).getJSONArray("heartbeats").length());
    }

    @Test
    public void nothingIsRecordedWithoutAConsumer() throws Exception {
        DefaultHeartBeatController controller = controller(false);
        controller.registerHeartBeat();
        assertEquals(0, decode(controller.getHeartBeatsHeader().getResult()).getJSONArray("heartbeats").length());
    }

    @Test
    public void dailyCodeIsGlobalOnceThenNone() {
        DefaultHeartBeatController controller = controller(false);
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, controller.getHeartBeatCode("app"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, controller.getHeartBeatCode("app"));
    }
}
