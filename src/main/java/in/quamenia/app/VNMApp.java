package in.quamenia.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.ServerResponse;
import in.quamenia.app.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;

import net.gotev.uploadservice.Logger;
import net.gotev.uploadservice.UploadService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Application subclass whose constructor installs a process-wide crash handler. The handler builds
 * a plain-text report and posts it when online, after which the process ends; offline it passes the
 * crash on to the handler that was in place before.
 */
public class VNMApp extends Application{
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // get the crash stack
            StringWriter stackTrace = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTrace));

            // get OS & device information

            StringBuilder report = new StringBuilder();

            // Report layout: timestamp banner, message, full stack trace, then device and firmware
            // fields, one per line.
            report.append("\n\n************ " + Utils.getDateTime()
                    + " ************");
            report.append("\n\nException message: " + ex.getMessage()
                    + "\n");
            report.append("\nSTACK TRACE: \n" + stackTrace.toString() + "\n");
            report.append("\nDEVICE INFORMATION: \n");
            // device brand
            report.append("\nBrand: ").append(android.os.Build.BRAND);
            // device model
            report.append("\nDevice: ").append(android.os.Build.DEVICE);
            // android model
            report.append("\nModel: ").append(android.os.Build.MODEL);
            // build id
            report.append("\nId: ").append(android.os.Build.ID);
            // android product
            report.append("\nProduct: ").append(android.os.Build.PRODUCT);

            report.append("\n\n----- FIRMWARE ----- ");
            // android SDK
            report.append("\nSDK: ").append(android.os.Build.VERSION.SDK);
            // android version
            report.append("\nRelease: ").append(android.os.Build.VERSION.RELEASE);
            report.append("\nIncremental: ").append(Build.VERSION.INCREMENTAL);
            report.append("13").append("\n");

            // Online, the post's callbacks end the process once it is answered; with no connection
            // the report is dropped and the crash goes straight to the previous handler.
            if (Utils.checkInternetConnection(getApplicationContext())){
                sendExceptionToServer(report.toString());
            } else {
                defaultUEH.uncaughtException(thread, ex);
            }
        }

    };
    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    public void onCreate() {
        super.onCreate();
        UploadService.NAMESPACE = "in.quamenia.app";
        Logger.setLogLevel(Logger.LogLevel.DEBUG);
        Logger.setLogLevel(Logger.LogLevel.ERROR);
        Logger.setLogLevel(Logger.LogLevel.INFO);

    }//end of onCreate

    public VNMApp(){
        // Capture the previous default before replacing it. In the reverse order this field would
        // hold our own handler, and the call at the end of uncaughtException would recurse.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }//end of constructor
    /**
     * Sends the report as a text/plain body. Both the success and the failure callback kill the
     * process and exit with status 10.
     */
    public void sendExceptionToServer(String report){
            int code = 10;

            RequestBody errRquest = RequestBody.create(MediaType.parse("text/plain"),report);
            // The callbacks run on OkHttp's thread: the crash may have stopped the main looper.
            YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().newBuilder().callbackExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            }).build().create(YouTubeInterface.class);
            Call<ServerResponse> call = youTubeInterface.sendErrors(errRquest);
            if (call != null){
                // A Retrofit Call can run only once, so a fresh copy is enqueued.
                call.clone().enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        ServerResponse err = response.body();
                        if (err != null){
                            Log.e("error server resp",""+err);
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(code);
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        Log.e("error server resp", ""+t);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(code);
                    }
                });
            }
    }
}// end of VNMApp
