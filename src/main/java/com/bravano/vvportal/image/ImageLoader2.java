package com.bravano.vvportal.image;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.AdInfo;

/**
 * Image addresses on the portal's file server (the app info's speedUrl + "/files/"), the ad's
 * background for the screen's orientation, the app's own logo, and picking a picture.
 */
public class ImageLoader2 {

    /** A full address (one with a scheme) stays as it is; a path is taken on the portal's file server. */
    public static String getFullUrl(String path) {
        if (TextUtils.isEmpty(path) || Uri.parse(path).getScheme() != null) return path;
        return MyApplication.instance.appInfo.speedUrl + "/files/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The landscape background on a landscape screen when the ad has one, else the portrait one. */
    public static String getAdBgUrl(AdInfo adInfo) {
        if (ScreenUtil.isLandscape() && !TextUtils.isEmpty(adInfo.bgLandUrl)) return adInfo.bgLandUrl;
        return adInfo.bgUrl;
    }

    public static void loadDefaultLogo(NetworkImageView view) {
        view.setDefaultImageResId(R.mipmap.ic_launcher);
        view.setImageUrl(null, MyApplication.instance.mImageLoader);
    }

    /** Picks one picture from the gallery; the picture's uri comes back as the result's data. */
    public static Intent getPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    private static String host(String domain) {
        return TextUtils.isEmpty(domain) ? MyApplication.instance.appInfo.speedUrl : domain;
    }

    private static String name(String name, boolean encode) {
        if (!encode || name == null) return name;
        return Uri.encode(name);
    }

    /** A library resource on the file server: files/microlib/company/library/path/name; thumb asks for the small copy. */
    public static String getUrl(String domain, String identifier, String path, String companyIdentifier, String name,
                                boolean encode, boolean thumb) {
        String url = host(domain) + "/files/microlib/" + companyIdentifier + "/" + identifier + "/"
                + (TextUtils.isEmpty(path) ? "" : path + "/") + name(name, encode);
        return thumb ? url + "?thumb=1" : url;
    }

    /** A search component's logo of a library page. */
    public static String buildLogoUrl(String host, int id, String identifier, int companyId, String logo,
                                      boolean encode, boolean thumb) {
        String url = host(host) + "/files/microlib/" + companyId + "/" + identifier + "/" + id + "/" + name(logo, encode);
        return thumb ? url + "?thumb=1" : url;
    }

    /** A group's cover in the library. */
    public static String buildCoverUrl(String serverUrl, String coverPath, String code, String identifier) {
        return host(serverUrl) + "/files/microlib/" + identifier + "/" + code + "/" + coverPath;
    }

    /** Loads the image; while it loads or when it fails the default picture of the book type shows. */
    public static void load(NetworkImageView view, String url, int bookType) {
        loadImage(view, url, bookType == 11 ? R.mipmap.bg_def_microlib_logo : R.mipmap.ic_launcher);
    }

    public static void loadImage(NetworkImageView view, String url, int defaultResId) {
        view.setDefaultImageResId(defaultResId);
        view.setErrorImageResId(defaultResId);
        view.setImageUrl(url, MyApplication.instance.mImageLoader);
    }

    /** The member's head picture on the file server (files/member/&lt;id&gt;/logo). */
    public static String getMemberLogoUrl() {
        return getFullUrl("member/" + MyApplication.instance.member.id + "/logo");
    }

    /** An item's cover: files/cover/company/item/file. */
    public static String getCoverUrl(int companyId, int itemId, String coverFile) {
        return getFullUrl("cover/" + companyId + "/" + itemId + "/" + coverFile);
    }

    /** A course item's cover, kept by cover type: files/cover/type/company/item/file. */
    public static String getTypedCoverUrl(int coverType, int companyId, int itemId, String coverFile) {
        return getFullUrl("cover/" + coverType + "/" + companyId + "/" + itemId + "/" + coverFile);
    }

    public static void loadCover(NetworkImageView view, String url) {
        loadImage(view, url, R.mipmap.ic_launcher);
    }

    /** A typed cover shows the picture of its kind (audio or video course) until it loads. */
    public static void loadTypedCover(NetworkImageView view, String url, int coverType) {
        loadImage(view, url, coverType == 1 ? R.mipmap.ic_course_menu_audio : R.mipmap.ic_course_menu_video);
    }
}
