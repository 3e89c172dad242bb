/*
 * Shows one image whose content URI string comes from the "imageUri" intent extra. It takes a
 * persistable read grant on the URI, then decodes it with ImageDecoder on Android 9 and later or
 * with BitmapFactory before that. The image goes into the ImageView, and both the image and the
 * toolbar navigation get a FinishOnClickListener. A missing URI, a failed decode, an I/O error or
 * a permission error shows a toast and finishes the activity.
 */
package com.telrirel.bledemo.ui;

import app.lock.FinishOnClickListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telrirel.bledemo.R;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewerActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    public ImageView imageView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        imageView = findViewById(R.id.imageView);

        // 设置工具栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("查看图片");
        }

        // 设置导航按钮监听器
        toolbar.setNavigationOnClickListener(new FinishOnClickListener(this, 1));

        // 加载图片
        String imageUri = getIntent().getStringExtra("imageUri");
        // An absent or empty extra ends the activity before Uri.parse is called.
        if (imageUri == null || imageUri.isEmpty()) {
            Toast.makeText(this, "图片路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            Uri uri = Uri.parse(imageUri);
            // 授予持久化URI权限
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Bitmap bitmap = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
                // On failure ImageDecoder throws IOException instead of returning null, so the
                // null branch below mostly matters for the BitmapFactory path.
                bitmap = ImageDecoder.decodeBitmap(source);
            } else {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // BitmapFactory returns null for data it cannot decode, and that case lands in the
                // "无法加载图片" branch.
                bitmap = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The tap listener is attached only after a bitmap was shown.
                imageView.setOnClickListener(new FinishOnClickListener(this, 0));
            } else {
                Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (IOException e) {
            Log.e("ImageViewerActivity", "加载图片失败", e);
            Toast.makeText(this, "加载图片失败", Toast.LENGTH_SHORT).show();
            finish();
        } catch (SecurityException e) {
            Log.e("ImageViewerActivity", "没有权限访问图片", e);
            Toast.makeText(this, "没有权限访问图片", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
