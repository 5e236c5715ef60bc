/*
 * ContentProvider registered under the Google fonts authority. register installs a package signed
 * with the app's first listed certificate, so FontsContractCompat's signature check passes. Each
 * query's font name is recorded in queries.
 */
package com.soltenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.core.provider.FontsContractCompat;

import com.soltenex.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's downloadable-font provider, which can't be had here. It answers any font
 * name with this machine's DejaVuSans.ttf and records each name that it was asked for.
 */
public final class FontProviderStub extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gms.fonts";
    public static final String PACKAGE = "com.google.android.gms";
    private static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    public static final List<String> queries = new ArrayList<>();

    /**
     * Installs the provider's package, signed with the certificate that the app's FontRequest
     * names, and registers the provider under its authority.
     */
    public static void register(Context context) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = FontProviderStub.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        String cert = context.getResources().getStringArray(R.array.com_google_android_gms_fonts_certs)[0];
        info.signatures = new Signature[] {new Signature(Base64.decode(cert, Base64.DEFAULT))};
        info.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(FontProviderStub.class, AUTHORITY);
        queries.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queries.add(selectionArgs[0]);
        MatrixCursor cursor = new MatrixCursor(new String[] {
                FontsContractCompat.Columns._ID, FontsContractCompat.Columns.RESULT_CODE});
        cursor.addRow(new Object[] {queries.size(), FontsContractCompat.Columns.RESULT_CODE_OK});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every request gets this one file whatever the URI, unlike Google's provider, which
        // serves the family that was asked for.
        return ParcelFileDescriptor.open(new File(FONT_FILE), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
