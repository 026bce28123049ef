package com.torbetix.appupdateservice;

import com.torbetix.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here, as a device would, and keeps it running.
 * Not a test: surefire leaves it out unless asked by name (see README). Options:
 * -Dapp.seconds=N how long to run (600), -Dapp.config=FILE a config to put in the app's folder first,
 * -Dapp.packages=package:version,... packages to mark installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        String config = System.getProperty("app.config", "");
        if (!config.isEmpty()) {
            AppHost.putFile("updaterservice_config.json", new String(Files.readAllBytes(Paths.get(config))));
        }
        for (String installed : System.getProperty("app.packages", "").split(",")) {
            if (!installed.isEmpty()) {
                AppHost.installPackage(installed.split(":")[0], installed.split(":")[1]);
            }
        }
        MainActivity activity = AppHost.startApp();
        AppHost.startService();
        System.out.println("App started; its folder is " + Logger.createFolderForJson());
        System.out.println("Products listed: " + AppHost.rows(AppHost.productList(activity)));
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("app.seconds", "600"));
        while (System.currentTimeMillis() < end) {
            AppHost.idle(50);
        }
    }
}
