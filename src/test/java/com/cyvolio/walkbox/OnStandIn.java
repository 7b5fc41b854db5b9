package com.cyvolio.walkbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.cyvolio.walkbox.service.FeedBoxService;

import standin.AppHost;
import standin.Store;

/** Test helper: a person's start (log in on LoginActivity) and files put into the stand-in's store. */
final class OnStandIn {
    static FeedBoxService service;

    private OnStandIn() {
    }

    static Store store() {
        return AppHost.server().store;
    }

    /** Logs in through LoginActivity as a person does and returns the MainActivity it opens. */
    static MainActivity login(String account, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.server();
        service = AppHost.provideService(app);
        return signIn(account, password);
    }

    /**
     * With the service there: the login screen, the account typed in, the MainActivity it opens. The
     * account logged in before is forgotten first, as logging out does: the login screen would log
     * it in by itself as it starts, and that login would mix with the one typed in meanwhile.
     */
    static MainActivity signIn(String account, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().clear().commit();
        return signIn(loginScreen().get(), account, password);
    }

    /** The account typed into LOGIN's form, the MainActivity it opens. */
    static MainActivity signIn(LoginActivity login, String account, String password) {
        typeIn(login, account, password);
        org.junit.Assert.assertTrue(AppHost.pump(30000, () -> shadowOf(login).peekNextStartedActivity() != null));
        return AppHost.follow(login, MainActivity.class);
    }

    /** The login screen once its form shows. */
    static ActivityController<LoginActivity> loginScreen() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        org.junit.Assert.assertTrue(AppHost.pump(30000, () -> c.get().findViewById(R.id.EUserName) != null));
        return c;
    }

    /** The account and password typed into the login form and its button tapped. */
    static void typeIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.EUserName)).setText(account);
        ((EditText) login.findViewById(R.id.EPassword)).setText(password);
        login.findViewById(R.id.login_btnlogin).performClick();
    }

    /** Taps the button that reads TEXT on the app's dialog shown last, once it shows. */
    static void clickDialogButton(String text) {
        View[] button = new View[1];
        org.junit.Assert.assertTrue("no button " + text, AppHost.pump(30000, () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            ViewGroup buttons = d == null || !d.isShowing() ? null : (ViewGroup) d.findViewById(R.id.xldlg_btnlayout);
            for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
                View b = buttons.getChildAt(i);
                if (b instanceof Button && ((Button) b).getText().toString().equals(text)) {
                    button[0] = b;
                }
            }
            return button[0] != null;
        }));
        button[0].performClick();
    }

    /** The activity that tab INDEX of GROUP shows once a person taps it. */
    static <T extends android.app.Activity> T tab(android.app.ActivityGroup group, int index, Class<T> cls) {
        ((android.widget.TabWidget) group.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        return cls.cast(group.getCurrentActivity());
    }

    /** The folder NAME of ACCOUNT, made unless it is there. */
    static Store.Folder folder(String account, String name) {
        Store s = store();
        synchronized (s) {
            Store.User u = s.userByAccount(account);
            Store.Folder f = s.folderByName(u.id, name);
            return f != null ? f : s.addFolder(u, "", name, "", System.currentTimeMillis() / 1000);
        }
    }

    /** The file NAME in the folder FOLDER of ACCOUNT, put there with DATA (and DESC) unless it is there. */
    static Store.FileNode file(String account, String folder, String name, byte[] data, String desc) {
        Store s = store();
        synchronized (s) {
            Store.User u = s.userByAccount(account);
            Store.Folder f = folder(account, folder);
            for (Store.FileNode n : s.filesIn(f)) {
                if (n.name.equals(name)) {
                    return n;
                }
            }
            Store.FileNode n = s.addFile(f, u.id, name, data.length, desc, System.currentTimeMillis() / 1000);
            n.data = data;
            return n;
        }
    }

    /** A PDF of PAGES empty pages, written by hand. */
    static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objs = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objs.append(3 + i).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>> endobj\n");
        }
        String body = "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids["
                + kids + "]/Count " + pages + ">> endobj\n" + objs + "trailer <</Root 1 0 R/Size " + (3 + pages)
                + ">>\n%%EOF\n";
        return body.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
            for (String n : names) {
                z.putNextEntry(new java.util.zip.ZipEntry(n));
                z.write(n.getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }
}
