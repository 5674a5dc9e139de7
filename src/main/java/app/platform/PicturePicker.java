/*
 * Lets native code pick an image and crop it into one fixed temporary JPEG, reporting each outcome
 * as an OnPictureSelected message with a numeric code. _openWithPicture starts the picker, and the
 * hosting activity forwards results to onActivityResult. That method hands the chosen image to
 * cropPicture, whose result comes back to onActivityResult again. All steps share pictureDir and
 * the file name _pic_tmp_.jpg, and pictureDir is set only by updatePictureDir, which
 * _openWithPicture runs first.
 */
package app.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeUtils;

// 图片选择和裁剪
public class PicturePicker {

    public Activity activity;

    // 设置路径
    public String pictureDir = "";

    public PicturePicker(Activity _activity) {
        activity = _activity;
    }

    public String _getPictureDir() {
        return pictureDir;
    }

    public void _openWithPicture(final boolean isClip) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // 保险起见每次打开更新一下
                updatePictureDir();

                Intent intent;
                if (Build.VERSION.SDK_INT > 23) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_PICK);
                }
                intent.setType("image/*");
                // The request code records whether the picked image is cropped square (30002) or
                // without a fixed aspect (30003); onActivityResult branches on it.
                if (isClip) {
                    activity.startActivityForResult(intent, 30002);
                } else {
                    activity.startActivityForResult(intent, 30003);
                }
            }
        });
    }

    /**
     * 创建裁切输出用的临时文件
     */
    public final File createTempPictureFile() {
        File path = new File(pictureDir);
        if (!path.exists()) {
            path.mkdirs();
        }

        // The name is fixed, so each crop overwrites the previous picture. If creation fails, code
        // 6 is sent, but the File is still returned and the crop is still started.
        File file = new File(path, "_pic_tmp_.jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            sendPictureResult(6);
            NativeUtils.logError("create file error:" + file.getPath() + ", error:" + e.getMessage());
        }
        return file;
    }

    public final void updatePictureDir() {
        // Uses a cache folder under the public Pictures directory. The old temp file is deleted so
        // that the length check after cropping reflects only the new crop.
        pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/cache";

        // 如果路径不存在，则创建
        File path = new File(pictureDir);
        if (!path.exists()) {
            path.mkdirs();
        } else {
            // 如果路径存在，则删除临时文件
            File tmpFile = new File(pictureDir, "_pic_tmp_.jpg");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * 拍照或选择图片完成处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes sent back: 0 when the temp file holds a result, 1 to 3 when the camera or either
        // pick was cancelled, 4 for empty crop output and 5 for a cancelled crop.
        if (requestCode == 30001) {
            // 相机返回
            if (resultCode == Activity.RESULT_OK) {
                File file = new File(pictureDir, "_pic_tmp_.jpg");
                // 裁切
                cropPicture(Uri.fromFile(file), true);
            } else {
                sendPictureResult(1);
            }
        } else if (requestCode == 30002) {
            // 选择图片后按正方形裁切
            if (resultCode == Activity.RESULT_OK && null != data) {
                cropPicture(data.getData(), true);
            } else {
                sendPictureResult(2);
            }
        } else if (requestCode == 30003) {
            // 原始照片
            if (resultCode == Activity.RESULT_OK && null != data) {
                cropPicture(data.getData(), false);
            } else {
                sendPictureResult(3);
            }
        } else if (requestCode == 30000) {
            if (resultCode == Activity.RESULT_OK) {
                // 裁切完成
                File file = new File(pictureDir, "_pic_tmp_.jpg");
                // A zero length means the crop wrote nothing even though it reported success.
                if (null != file && file.length() > 0) {
                    sendPictureResult(0);
                } else {
                    sendPictureResult(4);
                }
            } else {
                sendPictureResult(5);
            }
        }
    }

    /**
     * 将选择的图片立即裁切
     *
     * @param src_uri
     * @param clip    true表示裁切正方形
     */
    public final void cropPicture(Uri src_uri, boolean clip) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Above API 23 the read grant lets the crop activity open the picked URI.
        if (Build.VERSION.SDK_INT > 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(src_uri, "image/*");
        intent.putExtra("crop", "true");
        // Only the square mode sets an aspect and a 512 by 512 output; otherwise no aspect or size
        // is requested.
        if (clip) {
            // true表示裁切正方形
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 512);
            intent.putExtra("outputY", 512);
        }

        // With return-data off and an output URI given, the crop is written to the temp file
        // rather than returned inside the intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("output", Uri.fromFile(createTempPictureFile()));
        activity.startActivityForResult(intent, 30000);
    }

    /**
     * The name is always the fixed temp file name, even for failure codes; joined with
     * _getPictureDir it gives the file's full path.
     */
    public final void sendPictureResult(int code) {
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("name", "_pic_tmp_.jpg");
            NativeUtils.sendMessage("OnPictureSelected", object.toString());
        } catch (JSONException e) {
            NativeUtils.logError(e.getMessage());
        }
    }

}
