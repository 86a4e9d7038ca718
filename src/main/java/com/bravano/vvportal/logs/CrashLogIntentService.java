/*
 * Packs the crash-log directory into a password-protected zip and uploads it. It runs on the
 * IntentService worker thread at lowest priority. Each run picks a random MD5-derived base name
 * for both the archive and a companion key file. The key file holds the UUID part of the archive
 * password. Every file in the zip directory is then handed to FileWorker.putFileByList. Any
 * exception is caught and printed, so a failed step ends the run without retrying.
 */
package com.bravano.vvportal.logs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class CrashLogIntentService extends IntentService {
    /**
     * Suffix appended to each run's random UUID to form the archive password; only the UUID half
     * is written to the key file.
     */
    private static final String ZIP_PWD = "startia";

    public CrashLogIntentService() {
        super("crash_log_intent_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            //Set the priority of the current thread to lowest
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

            File errLogHome = FileTool.getErrorLogDir();

            if (!errLogHome.exists()) {//folder does not exist
                return;
            }

            String[] fileArr = errLogHome.list();

            // Nothing to pack when the log directory has no entries, so no empty archive is made.
            if (fileArr.length == 0) return;

            //Get the folder where the compressed log is located
            File errZipHome = FileTool.getErrorZipDir();

            //Random file name
            String oName = UUID.randomUUID().toString();

            String nName = VVPMD5.md5(oName);
            // Falls back to the raw UUID when md5 returns null, so the zip and its key file still
            // share one base name.
            if (nName == null) nName = oName;

            //Generate corresponding zip compressed file
            File errZipFile = new File(errZipHome, nName + ".zip");

            //Random pwd
            String uuid = UUID.randomUUID().toString();
            String pwd = uuid + ZIP_PWD;

            //zip error log file
            FileWorker.zipErrorLogFile(errLogHome, errZipFile, pwd);

            //Generate a key file for server error log
            FileWorker.writeStringToFile(uuid, new File(errZipHome, nName));

            //send error log
            sendErrLog(errZipHome);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendErrLog(File errZipHome) throws IOException {

        String url = PrefsWorker.getCrashLogUploadUrl();
        File[] files = errZipHome.listFiles();

        HashMap<String, File> zipMap = new HashMap<>();
        ArrayList<File> keyFileList = new ArrayList<>();

        for (File file : files) {

            String name = file.getName();

            if (name.endsWith(".zip")) {
                // Maps the base name to the archive, e.g. "ab12.zip" becomes "ab12", the same name
                // as that run's extensionless key file; lastIndexOf strips only the final suffix.
                zipMap.put(name.substring(0, name.lastIndexOf(".zip")), file);
            } else {
                // Every non-zip entry counts as a key file, including zips or keys left from
                // earlier runs, which are sent again.
                keyFileList.add(file);
            }
        }

        FileWorker.putFileByList(url, zipMap, keyFileList);
    }

}
