package com.tallerex.bushimo.sdk.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoHelpers;

import host.SdkCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ImageUploadTest extends SdkCase {

    /** Writes a photo of that size to the file that the media store keeps for uri, as a camera app does. */
    private static Uri photo(Activity screen, Uri uri, int width, int height) throws IOException {
        // The media store picks the file path itself, so the DATA column is read to learn where to
        // write. The uri must name an existing row, or moveToFirst finds nothing.
        try (Cursor row = screen.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // FileOutputStream cannot create missing folders, so the parent is made first.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank bitmap is enough, since the tests check only the size that comes out of
                // the upload.
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return uri;
    }

    /** A new picture in the gallery. */
    private static Uri galleryPhoto(Activity screen, int width, int height) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        return photo(screen, screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), width, height);
    }

    /** What the picker or camera app hands back to the screen. */
    private static void result(Activity screen, int requestCode, Intent data) {
        // onActivityResult is protected, so it is called by reflection with RESULT_OK. Unlike
        // receiveResult, this needs no earlier startActivityForResult, so any request code (11,
        // 22) and a null intent can be passed.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
    }

    /**
     * Counts every dialog shown since the test began whose message is the upload error, so the
     * count rises by one with each failed upload.
     */
    private long uploadAlerts() {
        String message = game.getString(res(game, "string", "bsmo_error_img_upload"));
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
    }

    @Test
    public void galleryImageIsResizedAndSentWithTheSavedParamsThenThePageReloads() throws IOException {
        String token = signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        navigate(dashboard, "app://image?kind=profile");
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(dashboard.getString(res(dashboard, "string", "bsmo_confirm_btn_select_gallery")), choice.getItems()[1]);
        assertEquals(3, choice.getItems().length);
        // Item 1 is the gallery entry, as the assertion above shows; the dialog offers three
        // items.
        choice.clickOnItem(1);
        device.settle();
        // The picker is started as an outside app, so its intent is found in device.outside, not
        // on screen.
        Intent pick = device.outside.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(dashboard, 1600, 1200)));
        // The reload after the upload is the sign that the whole round trip has finished.
        device.runUntil(() -> web(dashboard).getReloadInvocations() == 1);
        Map<String, String> sent = portal.requests("rest/wapi/image/").get(0);
        assertEquals("profile", sent.get("kind"));
        assertEquals(token, sent.get("accessToken"));
        byte[] image = Base64.decode(sent.get("image"), Base64.DEFAULT);
        Bitmap uploaded = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Traced: 1600x1200 arrives as 800x600, so both sides are halved and the 4:3 shape is
        // kept.
        assertEquals(800, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        // The progress bar is hidden again once the upload is done.
        assertEquals(View.INVISIBLE, dashboard.findViewById(res(dashboard, "id", "progressbar")).getVisibility());
    }

    @Test
    public void noImageARefusedUploadAndASignedOutUserAlert() throws IOException {
        signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        Uri picked = galleryPhoto(dashboard, 100, 100);
        // An intent with no data fails at once: the count is asserted with no wait, and no request
        // is sent.
        result(dashboard, 11, new Intent());
        assertEquals(1, uploadAlerts());

        // A new portal server does not know the token the old one issued, so the upload gets 401.
        portal.stop();
        startPortal();
        result(dashboard, 11, new Intent().setData(picked));
        device.runUntil(() -> uploadAlerts() == 2);
        // Still one request: the first attempt never reached the portal.
        assertEquals(1, portal.requests("rest/wapi/image/").size());

        // The 401 signed the user out, so this attempt fails before any request, again with no
        // wait.
        result(dashboard, 11, new Intent().setData(picked));
        assertEquals(false, Bushimo.getSharedInstance().isAuthorized());
        assertEquals(3, uploadAlerts());
    }

    @Test
    public void cameraPictureIsFoundAgainThroughTheStoredUri() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("nick");
        BsmoWebActivity dashboard = openDashboard();
        // The kind from the link is what the upload later sends.
        navigate(dashboard, "app://image?kind=camera");
        // Item 0 is the camera entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.settle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.outside.get(0).getAction());

        // The screen keeps the camera's target uri in private preferences under "camera_uri"
        // before the camera starts.
        Uri taken = Uri.parse(BsmoHelpers.getSharedPreferencesPrivate().getString("camera_uri", null));
        // A second screen stands for one recreated while the camera ran; it can only find the uri
        // through the preferences.
        BsmoWebActivity recreated = openDashboard();
        photo(recreated, taken, 1200, 1600);
        // Request code 22 with a null intent, as a camera app that wrote to the given uri returns
        // it.
        result(recreated, 22, null);
        device.runUntil(() -> portal.requests("rest/wapi/image/").size() == 1);
        assertEquals("camera", portal.requests("rest/wapi/image/").get(0).get("kind"));
    }
}
