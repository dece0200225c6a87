/*
 * Stand-in for Chaquopy's native Python, which exists only on a phone: Robolectric shadows of the
 * native members of Chaquopy's real Java classes. Python runs in a child process (the setting
 * chaquopy.python, Debian's python3 by default) that runs chaquopy_native.py on the platform's path
 * (the setting chaquopy.path). Each request goes to it as one JSON line; the methods that Python
 * calls on a Java argument come back the same way while the call runs.
 */
package stubs.chaquopy;

import android.app.Application;
import android.content.Context;

import com.chaquo.python.PyException;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public final class NativePython {
    private static Process process;
    private static BufferedReader replies;
    private static Writer requests;
    /** Objects that Java has closed; the next request tells Python to drop them. */
    private static final List<Long> released = new ArrayList<>();

    private NativePython() {
    }

    private static synchronized JSONObject exchange(JSONObject request, Object[] javaArgs) {
        try {
            synchronized (released) {
                request.put("free", new JSONArray(released));
                released.clear();
            }
            requests.write(request + "\n");
            requests.flush();
            while (true) {
                String line = replies.readLine();
                if (line == null) throw new PyException("Python process ended");
                JSONObject reply = new JSONObject(line);
                if (reply.has("invoke")) {
                    requests.write(invoke(javaArgs[reply.getInt("invoke")], reply) + "\n");
                    requests.flush();
                } else if (reply.has("error")) {
                    throw new PyException(reply.getString("error"));
                } else {
                    return reply;
                }
            }
        } catch (IOException | JSONException exception) {
            throw new PyException(exception);
        }
    }

    /** Calls the public method of that name and arity, and answers with its result or error. */
    private static JSONObject invoke(Object target, JSONObject call) throws JSONException {
        JSONArray args = call.getJSONArray("args");
        JSONObject answer = new JSONObject();
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(call.getString("name")) || method.getParameterCount() != args.length()) continue;
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    Object value = args.get(i);
                    Class<?> type = method.getParameterTypes()[i];
                    if (value == JSONObject.NULL) value = null;
                    else if (type == double.class) value = ((Number) value).doubleValue();
                    else if (type == int.class) value = ((Number) value).intValue();
                    else if (type == long.class) value = ((Number) value).longValue();
                    values[i] = value;
                }
                return answer.put("value", method.invoke(target, values));
            }
            return answer.put("error", "no method " + call.getString("name"));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return answer.put("error", String.valueOf(exception.getCause() == null ? exception : exception.getCause()));
        }
    }

    @Implements(Python.class)
    public static class ShadowPython {
        @Implementation
        protected static void startNative(Python.Platform platform, String path) throws IOException {
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("chaquopy.python", "/usr/bin/python3"),
                    "-m", "chaquopy_native").redirectError(ProcessBuilder.Redirect.INHERIT);
            builder.environment().put("PYTHONPATH", path);
            Process started = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            synchronized (NativePython.class) { // not while a call to an earlier process is still running
                process = started;
                replies = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
                requests = new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8);
            }
        }

        @Implementation
        protected long getModuleNative(String name) throws JSONException {
            return exchange(new JSONObject().put("op", "module").put("name", name), null).getLong("ref");
        }
    }

    @Implements(PyObject.class)
    public static class ShadowPyObject {
        @RealObject
        private PyObject self;

        @Implementation
        protected long callAttrThrowsNative(String name, Object[] args) throws JSONException {
            JSONArray values = new JSONArray();
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                boolean plain = arg instanceof String || arg instanceof Boolean || arg instanceof Number;
                values.put(arg == null ? JSONObject.NULL : plain ? arg : new JSONObject().put("java", i));
            }
            return exchange(new JSONObject().put("op", "call").put("ref", self.addr).put("name", name)
                    .put("args", values), args).getLong("ref");
        }

        @Implementation
        public String toString() {
            try {
                return exchange(new JSONObject().put("op", "str").put("ref", self.addr), null).getString("value");
            } catch (JSONException exception) {
                throw new PyException(exception);
            }
        }

        @Implementation
        protected void closeNative() {
            synchronized (released) {
                released.add(self.addr);
            }
        }
    }

    @Implements(AndroidPlatform.class)
    public static class ShadowAndroidPlatform {
        @RealObject
        private AndroidPlatform self;

        /** A new platform comes with a new application, as in a new app process: Python starts anew. */
        @Implementation
        protected void __constructor__(Context context) {
            self.mContext = (Application) context.getApplicationContext();
            if (process != null) process.destroy();
            // Clearing the platform lets Python.start run again in this process; Chaquopy itself
            // refuses a second start.
            ReflectionHelpers.setStaticField(Python.class, "platform", null);
        }

        @Implementation
        protected String getPath() {
            // The module path comes from the chaquopy.path setting, not from files extracted into
            // the app as in Chaquopy.
            return System.getProperty("chaquopy.path");
        }

        /** Nothing to extract or load: the modules are read where they stand. */
        @Implementation
        protected void onStart(Python python) {
        }
    }
}
