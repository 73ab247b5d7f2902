/*
 * Builds Intents that install an APK file or launch an installed app. getInstallFileUri turns a
 * file into a content URI under the authority "package name plus a fixed suffix". It asks
 * TapADFileProvider first and falls back to a hand-built external_files URI when that throws,
 * probing each candidate with canOpenUri. getInstallTaskIntent wraps the URI in a VIEW intent with
 * the APK MIME type and read permission granted.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tapsdk.tapad.internal.TapADFileProvider;

import java.io.File;
import java.io.IOException;

public class IntentUtil {

  private static final String TAG = "IntentUtil";
  private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".com.tds.ad.fileprovider";

  /**
   * 构造 external_files 形式的 content URI，作为兜底分支。
   */
  private static Uri buildContentUri(String authority, File targetFile) {
    final String absolutePath = targetFile.getAbsolutePath();
    final String encodedPath = absolutePath.startsWith("/")
        ? absolutePath.substring(1)
        : absolutePath;
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority)
        .appendPath("external_files")
        .appendEncodedPath(encodedPath)
        .build();
  }

  /**
   * 验证 Uri 是否可通过 ContentResolver 以只读方式打开。
   */
  public static boolean canOpenUri(Context context, Uri uri) {
    if (context == null || uri == null) {
      return false;
    }
    ParcelFileDescriptor descriptor = null;
    try {
      // Any failure, such as a missing file or lacking permission, yields false; finally closes
      // the descriptor, so the probe holds no file handle afterwards.
      descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      return descriptor != null;
    } catch (Throwable throwable) {
      return false;
    } finally {
      if (descriptor != null) {
        try {
          descriptor.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * 描述文件状态。
   */
  public static String describeFile(File file) {
    if (file == null) {
      return "null";
    }
    String canonical;
    try {
      // If canonical resolution throws, its message is embedded instead, so a description is
      // always produced; length is 0 for a missing file.
      canonical = file.getCanonicalPath();
    } catch (IOException e) {
      canonical = "error:" + e.getMessage();
    }
    return "path=" + file.getAbsolutePath()
        + ", canonical=" + canonical
        + ", exists=" + file.exists()
        + ", isFile=" + file.isFile()
        + ", length=" + file.length()
        + ", canRead=" + file.canRead();
  }

  /**
   * 通过 {@link TapADFileProvider#getUriForFile} 获取安装包的 Content URI；
   * 失败时降级为 external_files 形式的 URI。
   */
  private static Uri getContentUriForInstall(
      Context context,
      File targetFile,
      boolean hasSymlink
  ) {
    final String authority = context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
    final Uri contentUri;
    try {
      // Any throwable from getUriForFile or the probe leads to the fallback built below.
      contentUri = TapADFileProvider.getUriForFile(context, authority, targetFile);
      canOpenUri(context, contentUri);
      return contentUri;
    } catch (IllegalArgumentException e) {
      // 路径不在 provider 映射范围内，走兜底
    } catch (Throwable throwable) {
      // 其他异常同样走兜底
    }

    // 兜底：构造 external_files 形式的 URI
    final Uri fallbackUri = buildContentUri(authority, targetFile);
    canOpenUri(context, fallbackUri);
    return fallbackUri;
  }

  public static Uri getInstallFileUri(Context context, File targetFile) {
    if (targetFile == null) {
      return null;
    }

    if (context == null) {
      return null;
    }

    boolean hasSymlink;
    try {
      // An absolute path that differs from its canonical form goes through a symlink or relative
      // segments; if the canonical path cannot be resolved, this counts as no symlink.
      hasSymlink = !targetFile.getAbsolutePath().equals(targetFile.getCanonicalPath());
    } catch (IOException e) {
      hasSymlink = false;
    }

    return getContentUriForInstall(context, targetFile, hasSymlink);
  }

  public static Intent getInstallTaskIntent(Uri fileUri) {
    if (fileUri == null) {
      throw new IllegalArgumentException("fileUri is illegal!");
    }
    Intent intentForInstall = new Intent(Intent.ACTION_VIEW);
    intentForInstall.setDataAndType(fileUri, "application/vnd.android.package-archive");
    // Lets whichever activity handles the intent read the content URI.
    intentForInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intentForInstall;
  }

  public static Intent getOpenAppTaskIntent(Context context, String packageName) {
    if (packageName == null || packageName.length() == 0) {
      throw new IllegalArgumentException("packageName is null!");
    }

    try {
      // getLaunchIntentForPackage returns null for a package that is not installed or has no
      // launcher activity, so callers must check; any throwable, including one from a null
      // context, is rethrown as RuntimeException.
      return context.getPackageManager().getLaunchIntentForPackage(packageName);
    } catch (Throwable throwable) {
      throw new RuntimeException(throwable);
    }
  }
}
