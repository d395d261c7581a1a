/*
 * Robolectric tests of the utility classes: value conversion, DOS-style file patterns, API result
 * keys in any case, permission checks that weigh grants against app-ops modes, and mapping Kotlin
 * classes of primitives to Java wrappers. Each test builds its own input, so their order does not
 * matter.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import app.permission.PermissionCheckUtil;
import app.reflect.ClassMappings;
import kotlin.jvm.internal.Reflection;

/**
 * The utilities' public calls, as a library's caller makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void valuesConvert() {
        assertTrue(ValueUtil.toBoolean("1") && ValueUtil.toBoolean("TRUE"));
        // "yes", the integer 0 and null all count as false.
        assertFalse(ValueUtil.toBoolean(null) || ValueUtil.toBoolean("yes") || ValueUtil.toBoolean(0));
        // The fraction is dropped, not rounded: 12.9 gives 12.
        assertEquals(12L, ValueUtil.toLong("12.9"));
        assertEquals(7L, ValueUtil.toLong(7));
        // A leading dot or an empty string does not parse, so the given default 9 comes back.
        assertEquals(9L, ValueUtil.toLong(".5", 9L));
        assertEquals(9L, ValueUtil.toLong("", 9L));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("1900-01-01", day.format(ValueUtil.DATE_1900));
        assertEquals("1753-01-01", day.format(ValueUtil.DATE_1753));
    }

    private static String[] names(File[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    public void filesAreFoundAndDeletedByDosPatterns() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        new File(dir, "sub").mkdir();
        // aXapk shows the dot is literal, sub/b.apk shows the search goes into folders, and
        // a.patch is a non-match.
        for (String name : new String[]{"a.apk", "ab.apk", "abc.apk", "aXapk", "sub/b.apk", "a.patch"}) {
            new File(dir, name).createNewFile();
        }
        assertArrayEquals(new String[]{"a.apk", "ab.apk", "abc.apk", "b.apk"}, names(FileUtil.findFiles(dir.getPath(), "*.apk")));
        // ? matches at most one character: a.apk (none) and ab.apk (one) match, but abc.apk (two)
        // does not.
        assertArrayEquals(new String[]{"a.apk", "ab.apk"}, names(FileUtil.findFiles(dir.getPath(), "a?.apk")));
        // A missing folder gives an empty array rather than null or an exception.
        assertEquals(0, FileUtil.findFiles(new File(dir, "none").getPath(), "*").length);
        FileUtil.deleteFiles(dir.getPath(), "a*.apk");
        // a*.apk removed a.apk, ab.apk and abc.apk; sub's b.apk survives because its own name
        // starts with b, and the folder itself is not listed.
        assertArrayEquals(new String[]{"a.patch", "aXapk", "b.apk"}, names(FileUtil.findFiles(dir.getPath(), "*")));
        try {
            // An empty path is refused with a RuntimeException carrying the message below.
            FileUtil.ensureDir("");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("路径为空，无法建立目录！", expected.getMessage());
        }
    }

    @Test
    public void apiResultKeysMayComeInAnyCase() throws Exception {
        // Keys match in any case, the number 200 is read as the text "200", and the unknown key is
        // ignored.
        ApiResult result = ApiResultParser.parse("{\"STATE\":\"ok\",\"Value\":\"v\",\"msg\":\"m\",\"cOdE\":200,\"other\":1}");
        assertEquals("ok", result.getState());
        assertEquals("v", result.getValue());
        assertEquals("m", result.getMsg());
        assertEquals("200", result.getCode());
        // An absent state reads as an empty string, not null.
        assertEquals("", ApiResultParser.parse("{}").getState());
    }

    @Test
    public void permissionsAreCheckedAtRuntimeAndThroughAppOps() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        int uid = Process.myUid();
        // -1 is a denial and 0 a grant, as with the PackageManager constants.
        assertEquals(-1, PermissionCheckUtil.checkUidPermission(app, Manifest.permission.CAMERA, Process.myPid(), uid, pkg));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        assertEquals(0, PermissionCheckUtil.checkUidPermission(app, Manifest.permission.INTERNET, Process.myPid(), uid, pkg));
        assertEquals(0, PermissionCheckUtil.checkOwnPermission(app, Manifest.permission.CAMERA));
        assertEquals(0, PermissionCheckUtil.checkUidPermission(app, Manifest.permission.CAMERA, Process.myPid(), uid, null));
        shadowOf(app).grantPermissions(Process.myPid(), 4242, Manifest.permission.CAMERA);
        // A shadow grant recorded for uid 4242 still leaves that uid at -1.
        assertEquals(-1, PermissionCheckUtil.checkUidPermission(app, Manifest.permission.CAMERA, Process.myPid(), 4242, null));
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, uid, pkg, AppOpsManager.MODE_IGNORED);
        // An ignored app-op turns a real grant into -2, kept apart from the -1 of a missing grant.
        assertEquals(-2, PermissionCheckUtil.checkOwnPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void primitivesBecomeTheirWrappers() {
        Class<?>[][] cases = {{int.class, Integer.class}, {boolean.class, Boolean.class}, {char.class, Character.class},
                {void.class, Void.class}, {String.class, String.class}, {int[].class, int[].class}};
        for (Class<?>[] c : cases) {
            // Primitive and void classes map to their wrappers; String and int[] map to
            // themselves.
            assertEquals(c[1], ClassMappings.getJavaObjectType(Reflection.getOrCreateKotlinClass(c[0])));
        }
    }
}
