/*
 * A feedback screen that shows account, phone, OS and app version details and lets the user attach
 * one image from the gallery or the camera. Both result launchers are registered in onCreate
 * before any launch can happen, and their results go to FeedbackResultCallback with indexes 0 and
 * 1. launchCamera creates a temp JPEG, which sets imagePath, and points imageUri at it through
 * FileProvider. loadImagePreview then decodes a downsampled bitmap, trying the file path first and
 * the URI second. Any exception during setup shows a toast and closes the screen.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import app.api.PermissionManager;

import app.device3.EditTextHelper;

import app.lock.FeedbackClickListener;
import app.lock.FeedbackResultCallback;
import app.lock.PermissionResultRunnable2;

import androidx.core.content.pm.PackageInfoCompat;

import session.SessionManager;

import app.util.LogUtil;


import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.telrirel.bledemo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 反馈建议Activity
 * 支持文字输入和图片附件
 */
public class FeedbackActivity extends AppCompatActivity {
    public PermissionManager permissionHelper;
    
    // UI组件
    public EditText feedbackInput;
    public TextView deviceInfoText;
    public Button submitButton;
    public ProgressBar progressBar;
    public Button pickImageButton;
    public Button takePhotoButton;
    public ImageView previewImage;
    public FrameLayout previewContainer;
    public FrameLayout attachmentContainer;
    
    // 权限和启动器
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher cameraLauncher;
    /**
     * loadImagePreview does nothing while this is null, even when imagePath is set.
     */
    public Uri imageUri;
    /**
     * Set by createImageFile and overwritten on each new photo.
     */
    public String imagePath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launcher registration has to stay inside onCreate, since AndroidX rejects it once the
        // activity is STARTED.
        try {
            setContentView(R.layout.activity_feedback);

            // 初始化PermissionHelper
            permissionHelper = new PermissionManager(this);

            // 注册结果处理器
            galleryLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new FeedbackResultCallback(this, 0));

            cameraLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new FeedbackResultCallback(this, 1));

            bindViews();

            // 设置标题栏
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("反馈建议");
            }
            // The navigation (up) icon click goes to a FeedbackClickListener built with index 0.
            toolbar.setNavigationOnClickListener(new FeedbackClickListener(this, 0));

            // 填充设备信息
            fillDeviceInfo();

            // 设置监听器
            setupListeners();
        } catch (Exception e) {
            // The message ends with e.getMessage(); when that is null, StringBuilder appends the
            // text "null".
            String errorMsg = EditTextHelper.logErrorAndCreateBuilder(e, "FeedbackActivity",
                    "页面初始化失败", "页面初始化失败: ").append(e.getMessage()).toString();
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 绑定视图
     */
    public final void bindViews() {
        feedbackInput = findViewById(R.id.feedback_input);
        deviceInfoText = findViewById(R.id.device_info_text);
        submitButton = findViewById(R.id.btn_submit);
        progressBar = findViewById(R.id.progress_bar);
        pickImageButton = findViewById(R.id.btn_pick_image);
        takePhotoButton = findViewById(R.id.btn_take_photo);
        previewImage = findViewById(R.id.preview_image);
        previewContainer = findViewById(R.id.preview_container);
        attachmentContainer = findViewById(R.id.attachment_container);
    }

    /**
     * 填充设备信息
     */
    public final void fillDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();
        
        // 添加当前账号信息
        String currentAccount = (String) SessionManager.getInstance().userPhone;
        // The account line is only added when a phone value is present; the other lines always
        // appear.
        if (!TextUtils.isEmpty(currentAccount)) {
            deviceInfo.append("账号: ").append(currentAccount).append("\n");
        }
        
        deviceInfo.append("手机型号: ").append(Build.MODEL).append("\n");
        deviceInfo.append("系统版本: Android ").append(Build.VERSION.RELEASE)
                  .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        
        // 获取应用版本
        try {
            // PackageInfoCompat gives the long version code on all API levels; if the package
            // lookup fails, the version line reads unknown instead.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            deviceInfo.append("应用版本: ").append(packageInfo.versionName)
                      .append(" (").append(PackageInfoCompat.getLongVersionCode(packageInfo)).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FeedbackActivity", "获取应用版本信息失败", e);
            deviceInfo.append("应用版本: 未知");
        }

        deviceInfoText.setText(deviceInfo.toString());
    }

    /**
     * 设置监听器
     */
    public final void setupListeners() {
        // 提交按钮
        submitButton.setOnClickListener(new FeedbackClickListener(this, 1));

        // 从相册选择
        pickImageButton.setOnClickListener(new FeedbackClickListener(this, 2));

        // 拍照
        takePhotoButton.setOnClickListener(new FeedbackClickListener(this, 3));

        // 图片预览点击
        previewImage.setOnClickListener(new FeedbackClickListener(this, 4));
    }

    /**
     * 加载图片预览
     */
    public final void loadImagePreview() {
        // The guard checks imageUri, but decoding tries imagePath first when it is set.
        if (imageUri != null) {
            try {
            Bitmap bitmap = null;
            
            // 优先使用文件路径
            if (imagePath != null) {
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    // Two-pass decode: the first pass only fills outWidth and outHeight without
                    // allocating pixels, and the second uses the sample size computed from them.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    options.inSampleSize = calculateInSampleSize(options);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                }
            }
            
            // 如果文件路径无效，尝试从URI读取
            if (bitmap == null) {
                // Used when there is no path, the file is gone, or file decoding returned null,
                // which covers gallery picks that set only the URI.
                bitmap = decodeSampledBitmap(imageUri);
            }
            
            // A null bitmap hides the preview container instead of leaving an old preview visible.
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap);
                previewContainer.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, "无法显示图片预览", Toast.LENGTH_SHORT).show();
                previewContainer.setVisibility(View.GONE);
            }
            } catch (Exception e) {
                Log.e("FeedbackActivity", "加载图片失败", e);
                Toast.makeText(this, "图片加载失败，请重试", Toast.LENGTH_SHORT).show();
                previewContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 从相册选择
     */
    public final void launchGalleryPicker() {
        // ACTION_PICK over the external images collection; the result goes to galleryLauncher's
        // callback.
        Intent intent = new Intent(Intent.ACTION_PICK, 
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryLauncher.launch(intent);
    }

    /**
     * 启动相机
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the method returns without any message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // 创建图片文件
            File photoFile = null;
            try {
                // createImageFile sets imagePath before the URI below is built, so both refer to
                // the same file.
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("FeedbackActivity", "创建照片文件失败", ex);
                Toast.makeText(this, "无法创建照片文件", Toast.LENGTH_SHORT).show();
                return;
            }

            // The authority must match a FileProvider declared for this package with that exact
            // suffix, or getUriForFile throws.
            imageUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider",
                    photoFile);

            // The camera app writes the full-size photo to this URI instead of returning a
            // thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            
            // 强制使用后置摄像头
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0); // 0 = 后置
            // These are plain string extras outside the documented capture contract, so whether
            // they select the rear lens depends on the camera app.
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0); // 明确设置为后置
            intent.putExtra("android.intent.extras.LENS_FACING_BACK", 1); // 明确设置为后置
            
            intent.putExtra("default_camera", "0");
            intent.putExtra("camera_facing", 0);
            
            cameraLauncher.launch(intent);
        }
    }

    /**
     * 创建图片文件
     */
    public final File createImageFile() throws IOException {
        // The name is FEEDBACK_, then a timestamp in the yyyyMMdd_HHmmss pattern, then an
        // underscore; createTempFile then adds its own unique digits and the .jpg suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = LogUtil.concat("FEEDBACK_", timeStamp, "_");
        // getExternalFilesDir may return null, and createTempFile then falls back to the default
        // temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * 解码缩放位图
     */
    public final Bitmap decodeSampledBitmap(Uri uri) {
        // Returns null only on IOException; other exceptions propagate to the catch in
        // loadImagePreview.
        try {
            // 第一遍：只获取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }

            // 计算采样率
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;

            // 第二遍：解码图片
            input = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }
            return bitmap;
        } catch (IOException e) {
            Log.e("FeedbackActivity", "从URI读取图片失败", e);
            return null;
        }
    }

    /**
     * 计算采样率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > 500 || width > 500) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= 500 && (halfWidth / inSampleSize) >= 500) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is forwarded, and both runnables get the code so they can tell the
        // requests apart.
        permissionHelper.onPermissionsResult(permissions, grantResults,
                new PermissionResultRunnable2(this, requestCode, 0),
                new PermissionResultRunnable2(this, requestCode, 1));
    }
}
