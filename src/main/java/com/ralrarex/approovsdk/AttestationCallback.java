/*
 * Supplies device and app facts as strings or integer codes; AttestationServicesAndroid hands an
 * instance of it to every native service call it makes. It reports installed packages, package
 * labels, the app's own APK path and APK signing-block size, Build properties, debugger state and
 * method listings of named classes. The three GMS methods delegate to a GmsAttestor, which is
 * built only when the Google Play services class loads during construction. Most failures come
 * back as null, 0 or negative codes rather than as thrown exceptions.
 */
package com.ralrarex.approovsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ralrarex.approovsdk.apk.ApkSignatureReader;
import com.ralrarex.approovsdk.apk.ApkSigningBlock;
import com.ralrarex.approovsdk.apk.ApkSigningBlockReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AttestationCallback {
    private Context context = null;
    /**
     * Stays null when the Google Play services class is absent, which makes the three GMS methods
     * return GMS_STATUS_FAIL or null, or do nothing.
     */
    private GmsAttestor gmsHelper = null;

    AttestationCallback(Context initContext) {
        this.context = initContext;
        this.gmsHelper = null;

        try {
            // Loading GoogleApiAvailability by name first means GmsAttestor is only built when
            // that class exists; a missing class is logged and leaves gmsHelper null.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            this.gmsHelper = new GmsAttestor(initContext);
        } catch (ClassNotFoundException ignored) {
            Log.i("Approov","Google GMS services not available");
        }
    }

    /**
     * Appends each installed package name followed by a newline, e.g. "com.a\ncom.b\n"; an empty
     * list gives an empty string.
     */
    public String ajc_ipl() {
        StringBuffer stringBuffer = new StringBuffer();
        PackageManager pm = this.context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : apps) {
            stringBuffer.append(applicationInfo.packageName);
            stringBuffer.append("\n");
        }

        return stringBuffer.toString();
    }

    /**
     * Returns 1 when the package manager finds packageId and 0 when it throws
     * NameNotFoundException.
     */
    public int ajc_pc(String packageId) {
        PackageManager pm = this.context.getPackageManager();
        int result = 0;
        try {
            pm.getPackageInfo(packageId, 0);
            result = 1;
        }
        catch(PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Lists the declared methods of a class whose access flags match the given mask
     * (all methods if the mask is 0).
     */
    public String ajc_mml(String parseFlags, String className) {
        // An empty flag string leaves flags at 0, which matches every method; a non-numeric string
        // makes the whole call return null.
        int flags = 0;
        if (!"".equals(parseFlags)){
            try {
                flags = Integer.parseInt(parseFlags);
            }catch(NumberFormatException f) {
                return null;
            }
        }

        Method getAccessFlagsMethod;
        try {
            // getAccessFlags is looked up by reflection because it is not a public method of
            // java.lang.reflect.Method; where the runtime lacks it, the call returns null.
            Class javaLangReflectMethod = Class.forName("java.lang.reflect.Method");
            getAccessFlagsMethod = javaLangReflectMethod.getMethod("getAccessFlags");
        } catch (ClassNotFoundException e1) {
            return null;
        } catch (NoSuchMethodException e2) {
            return null;
        }

        Class nextClass;
        try {
            nextClass = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            return null;
        }

        try {
            StringBuffer stringBuffer = new StringBuffer();
            int matchCount = 0;
            for (Method m : nextClass.getDeclaredMethods()) {
                int methodFlags = (Integer)getAccessFlagsMethod.invoke(m);
                // A method is listed when it shares any bit with flags; e.g. flags 9 lists methods
                // with bit 1 or bit 8 set, not only those with both.
                if ((methodFlags & flags) != 0 || flags == 0) {
                    matchCount++;
                    stringBuffer.append(m.getName());
                    stringBuffer.append("\n");
                }
            }

            // The Matched line is added only after at least one match, so a class with no matching
            // methods yields an empty string, not null.
            if (matchCount != 0) {
                stringBuffer.append("Matched " + matchCount + "\n");
            }
            return stringBuffer.toString();
        }
        catch(InvocationTargetException|IllegalAccessException e) {
            return null;
        }
    }

    public final String ajc_eap()
    {
        // Looks up the app's own package and returns its sourceDir, or null if the package manager
        // cannot find it.
        String packageName = this.context.getPackageName();

        PackageManager pm = this.context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.sourceDir;
        } catch(PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Reads the APK signing block of the target APK file.
     *
     * @param apkPath APK file path
     * @return size of APK Signing Block if available, 0 if no signing information is present, <0 if an error
     * occurred while reading the file or the signature block.
     */
    public int ajc_gso(String apkPath) {

        // Open APK file and read its APK Signing Block.
        RandomAccessFile apk = null;
        ApkSigningBlock apkSigningBlock;
        // Reads the signing block from the whole file, offset 0 to its length. Failures here
        // return -2 for a missing file, -3 for an I/O error and -7 for any other exception,
        // closing the file when it was opened.
        try {
            apk = new RandomAccessFile(apkPath, "r");
            apkSigningBlock = ApkSigningBlockReader.readBlock(
                    apk, 0, apk.length());

        } catch (FileNotFoundException fe) {
            if (apk != null) {
                this.closeQuietly(apk);
            }
            return -2;
        } catch (IOException ioe) {
            this.closeQuietly(apk);
            return -3;
        } catch (Exception ae) {
            if (apk != null) {
                this.closeQuietly(apk);
            }
            return -7;
        }

        // Look for signing information in the signing block.
        ApkSignatureReader.ApkSigningInfo signingInfo = null;
        // Failures while reading signing info close the file and return -28 for a format error,
        // -27 for I/O and -29 otherwise.
        try {
            signingInfo = ApkSignatureReader.readSigningInfo(
                    apkSigningBlock);

        } catch (ApkSignatureReader.ApkFormatException ne) {
            this.closeQuietly(apk);
            return -28;
        } catch (IOException ioe) {
            this.closeQuietly(apk);
            return -27;
        } catch (Exception ae) {
            this.closeQuietly(apk);
            return -29;
        }

        // If there is no signing information at all, the signing block size is 0.
        if (signingInfo == null) {
            this.closeQuietly(apk);
            return 0;
        }

        long signingBlockSize;
        // Failures while reading the size close the file and return -31 for I/O, -30 for a
        // verification error and -32 otherwise.
        try {
            signingBlockSize = ApkSignatureReader.readSigningBlockSize(
                    apkSigningBlock, signingInfo);
        } catch (IOException ioe) {
            this.closeQuietly(apk);
            return -31;
        } catch (ApkSignatureReader.ApkVerifyException ve) {
            this.closeQuietly(apk);
            return -30;
        } catch (Exception ae) {
            this.closeQuietly(apk);
            return -32;
        }

        this.closeQuietly(apk);
        // On success the file is closed before the long size is cast to int and returned.
        return (int)signingBlockSize;
    }

    /**
     * Attempts to close RandomAccessFile and hide any shadowed exception.
     * @param apk Instance of RandomAccessFile to close
     */
    private void closeQuietly(RandomAccessFile apk) {
        try {
            apk.close();
        }
        catch(IOException ioe) {}
    }

    /**
     * Returns the display label of packageName, or null when the package manager cannot find it.
     */
    public String ajc_gpl(String packageName) {
        PackageManager pm = this.context.getPackageManager();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch(PackageManager.NameNotFoundException ignored) {
        }

        return null;
    }

    public String ajc_gdp(String key) {
        String result = null;

        // Maps each fixed key name to one Build field as a string; unknown keys give null, the
        // Version keys other than Version.SDK_Int also give null below API 23, and a null key
        // throws NullPointerException from the string switch.
        switch (key) {
            case "Version.SDK_Int":
                result = String.valueOf(Build.VERSION.SDK_INT);
                break;
            case "Version.Base_OS":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Build.VERSION.BASE_OS;
                }
                break;
            case "Version.Codename":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Build.VERSION.CODENAME;
                }
                break;
            case "Version.Incremental":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Build.VERSION.INCREMENTAL;
                }
                break;
            case "Version.Preview_SDK_Int":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
                }
                break;
            case "Version.Release":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Build.VERSION.RELEASE;
                }
                break;
            case "Version.Security_Patch":
                if (Build.VERSION.SDK_INT >= 23) {
                    result = Build.VERSION.SECURITY_PATCH;
                }
                break;
            case "Board":
                result = Build.BOARD;
                break;
            case "Bootloader":
                result = Build.BOOTLOADER;
                break;
            case "Brand":
                result = Build.BRAND;
                break;
            case "Device":
                result = Build.DEVICE;
                break;
            case "Display":
                result = Build.DISPLAY;
                break;
            case "Fingerprint":
                result = Build.FINGERPRINT;
                break;
            case "Hardware":
                result = Build.HARDWARE;
                break;
            case "Host":
                result = Build.HOST;
                break;
            case "ID":
                result = Build.ID;
                break;
            case "Manufacturer":
                result = Build.MANUFACTURER;
                break;
            case "Model":
                result = Build.MODEL;
                break;
            case "Product":
                result = Build.PRODUCT;
                break;
            case "Serial":
                result = Build.SERIAL;
                break;
            case "Tags":
                result = Build.TAGS;
                break;
            case "Type":
                result = Build.TYPE;
                break;
            case "User":
                result = Build.USER;
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Returns 1 when a debugger is attached or the process is waiting for one, else 0.
     */
    public final int ajc_dc() {
        return (android.os.Debug.isDebuggerConnected() ||
                android.os.Debug.waitingForDebugger()) ? 1 : 0;
    }

    /**
     * Status returned when Google GMS services are not available.
     */
    static final int GMS_STATUS_FAIL = -19;

    /**
     * Gets the current GMS status, if Google GMS services are available.
     *
     * @return Status of the Google Play Services.
     */
    public final int ajc_gse() {

        if (this.gmsHelper != null) {
            return this.gmsHelper.getStatus();
        }
        return GMS_STATUS_FAIL;
    }

    /**
     * Gets token information from Gms services.
     *
     * @return Token obtained from Gms services if any, NULL otherwise.
     */
    public final String ajc_gst() {

        if (this.gmsHelper != null) {
            return this.gmsHelper.getToken();
        }
        return null;
    }

    /**
     * Passes configuration to the GMS helper, if available.
     */
    public final void ajc_ssn(String alg, String key) {
        // With no GMS helper the call has no effect and nothing is kept for later.
        if (this.gmsHelper != null) {
            this.gmsHelper.setConfig(alg, key);
        }
    }

    /**
     * Signature information for a given package; always returns null.
     */
    public byte[] ajc_gsi(String packageId, int type) {
        return null;
    }
}
