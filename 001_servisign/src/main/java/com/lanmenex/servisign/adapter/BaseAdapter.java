/*
 * Loads a named class from the jar file at the path given by the component name and runs one of
 * its public methods by reflection. The result comes back as a loggable value or as a numeric
 * code. A call runs inline through pureCallMethod, or in a single MethodRunner thread when a time
 * limit is given or a runner is already pending; that thread calls back into pureCallMethod and is
 * polled in rounds of up to eight seconds. Before the method is invoked, it must be whitelisted
 * for its class (or allWhite set). Unless the method name is excluded, the caller's URL must also
 * pass the target's own VerifyURL check and/or the configured host patterns. Instances are created
 * once per class name, get an optional init() call, and are reused afterwards.
 */
package com.lanmenex.servisign.adapter;

import com.lanmenex.util.server.web.SecureCheck;
import com.lanmenex.util.tools.Convert;
import com.lanmenex.util.tools.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public abstract class BaseAdapter
{
  public static final String HEART_BEAT = "heartbeat";
  /**
   * Used by loadClass as a file path; the jar found there supplies every class this adapter calls.
   */
  private final String componentName;

  protected BaseAdapter(String componentName)
  {
    this.componentName = componentName;
  }

  public String getComponentName() {
    return this.componentName;
  }

  /**
   * When true, the target instance's own VerifyURL(String, int) must return 0 before the call goes
   * ahead.
   */
  private boolean verifyUrl = false;
  /**
   * Host patterns separated by ';'; a blank value turns off this check in both pureCallMethod and
   * serviSignVerifyURL.
   */
  private String serviSignVerifyUrls = null;
  /**
   * Entries are compared with the called method's name, and a match skips both URL checks.
   */
  private Set<String> excludeVerifyUrlMethods = new HashSet<String>();
  /**
   * Overrides the per-class whitelists so that every matched method is allowed.
   */
  private boolean allWhite = false;

  /**
   * Keyed by class name; a class with no entry allows no method unless allWhite is set.
   */
  private Map<String, Set<String>> whiteLists = new HashMap<String, Set<String>>();
  /**
   * Holds one instance per class name, created on first use in pureCallMethod and reused for every
   * later call.
   */
  private Map<String, Object> instances = new HashMap<String, Object>();

  protected void setInstance(String className, Object object) {
    this.instances.put(className, object);
  }
  protected Object getInstance(String className) {
    return this.instances.get(className);
  }

  /**
   * Static, so at most one background call is pending across all adapters; callMethod clears it
   * once it sees a result or expiry.
   */
  private static MethodRunner runner = null;
  public static final String VERIFY_URL = "VerifyURL";
  /**
   * The calling page's URL, per request thread; a MethodRunner started by that thread inherits it.
   */
  private final InheritableThreadLocal<String> url = new InheritableThreadLocal<String>();

  protected void setServiSignVerifyUrl(String urls)
  {
    this.serviSignVerifyUrls = urls;
  }

  protected void setVerifyUrl(boolean verifyUrl) {
    this.verifyUrl = verifyUrl;
  }

  protected void setExcludeVerifyUrlMethods(String... methodClasses) {
    this.excludeVerifyUrlMethods = new HashSet<String>(Arrays.asList(methodClasses));
  }

  protected void setAllWhite(boolean allWhite) {
    this.allWhite = allWhite;
  }

  protected void setWhite(String className, String[] methodNames)
  {
    // Replaces any earlier list for this class, and duplicate names collapse into one set entry.
    this.whiteLists.put(className, new HashSet<String>(Arrays.asList(methodNames)));
  }

  /**
   * For example, after setWhite("A", {"sign"}), isWhite("A","sign") is true and
   * isWhite("B","sign") is false.
   */
  protected boolean isWhite(String className, String methodName) {
    if (this.allWhite) {
      return true;
    }

    if (this.whiteLists == null) {
      return false;
    }

    if (this.whiteLists.get(className) == null) {
      return false;
    }
    return this.whiteLists.get(className).contains(methodName);
  }

  // With a time limit the call runs in a background runner; while it is still busy after the wait, "heartbeat" is returned.
  @SneakyThrows
  public Object callMethod(String url, String cName, String funcName, Object[] params, int timelimitSec)
  {
    // Set before any runner is created, so the new thread inherits this URL through the
    // InheritableThreadLocal.
    this.url.set(url);

    // The runner is shared by all adapters, so it is checked, polled and cleared under one lock.
    synchronized (BaseAdapter.class) {
      // Taken when any call is pending (whatever its name or limit) or a limit is requested; a
      // pending call is only polled, and this request's class, method and params are not run.
      if ((runner != null) || (timelimitSec > 0)) {
        if (runner == null) {
          LOGGER.info(funcName + " new start MethodRunner");
          runner = new MethodRunner(this, cName, funcName, params, timelimitSec);
          runner.start();
        }

        LOGGER.info(funcName + " before for");

        // Polls every 100 ms for at most 8 s and stops early on a result or expiry; for example,
        // with a 30 s limit and a call that never returns, about four such rounds pass before
        // isExpired turns true.
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime < 8000L) && (!runner.isExpired()) && (runner.getResult() == null)) {
          Thread.sleep(100L);
        }
        LOGGER.info(funcName + " after for");

        // A result is handed out once, and the runner is cleared so the next call can start a
        // fresh one.
        if (runner.getResult() != null) {
          Object result = runner.getResult();
          LOGGER.info(new SecureCheck().getString("normal return " + funcName + ": [" + result + "]"));
          runner = null;
          return result;
        }
        // The expired runner is only dropped from the field here, not stopped, and code 61105 is
        // returned.
        if (runner.isExpired()) {
          LOGGER.info(funcName + " runner isExpired");
          runner = null;
          return 61105;
        }
        LOGGER.info("return " + funcName + " heartbeat");
        return HEART_BEAT;
      }
    }

    // Reached only with no pending runner and no time limit.
    LOGGER.info(funcName + " to normal callMethod");
    return callMethod(url, cName, funcName, params);
  }

  public Object callMethod(String url, String cName, String funcName, Object[] params)
  {
    this.url.set(url);
    // While a background call is pending, inline calls return heartbeat instead of running.
    if (runner != null) {
      LOGGER.info(funcName + " return heartbeat due to previous");

      return HEART_BEAT;
    }

    // Exceptions from pureCallMethod are logged and become a null return.
    Object rtn = null;
    try {
      rtn = pureCallMethod(cName, funcName, params);
    } catch (Exception e) {
      LOGGER.error("pureCallMethod exception", e);
    }

    return rtn;
  }

  /**
   * Returns a code for each early exit: 61902 for a missing jar, 61104 for a missing class, 61102
   * for a method not on the whitelist, 61103 for no name-and-arity match, or the first nonzero
   * URL-check result.
   */
  final Object pureCallMethod(String className, String funcName, Object[] params)
    throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    LOGGER.info("pureCallMethod: className=" + className + ", methodName=" + funcName);
    LOGGER.info("pureCallMethod: params=" + Arrays.toString(params));

    boolean noMethodMatched = true;
    Class[] matchedTypes = null;

    Class c = null;
    try
    {
      c = loadClass(className);
    } catch (FileNotFoundException e) {
      LOGGER.error("Component \"" + this.componentName + "\" not exist.");
      return 61902;
    }
    catch (ClassNotFoundException e) {
      LOGGER.error("class \"" + className + "\" not found in \"" + this.componentName + "\"");
      return 61104;
    }

    Object result = null;

    // Keeps only the public methods the class declares itself, dropping inherited ones and
    // non-public declared ones.
    LinkedHashSet<Method> allMethodSet = new LinkedHashSet<Method>(Arrays.asList(c.getMethods()));
    LinkedHashSet<Method> declaredMethodSet = new LinkedHashSet<Method>(Arrays.asList(c.getDeclaredMethods()));
    allMethodSet.retainAll(declaredMethodSet);
    Method[] allMethods = allMethodSet.toArray(new Method[allMethodSet.size()]);

    // Matches by name and argument count only, so among overloads with the same arity, whichever
    // comes first in the array is used.
    for (Method m : allMethods) {
      if ((!funcName.equals(m.getName())) || (params.length != m.getParameterTypes().length)) {
        continue;
      }

      // The whitelist is checked only after a name-and-arity match, so an unknown method reports
      // 61103 rather than 61102.
      if (!isWhite(className, funcName)) {
        LOGGER.error("Function \"" + funcName + "\" is not in white list");
        return 61102;
      }

      matchedTypes = m.getParameterTypes();
      // Arguments for primitive parameters are parsed here, and params is replaced by the
      // converted array used in the invoke below.
      params = convertParams(params, matchedTypes);
      noMethodMatched = false;
      break;
    }

    if (noMethodMatched) {
      String str = "";
      // Builds the argument class list for the error message, for example
      // "java.lang.String,java.lang.Integer".
      for (Object obj : params) {
        str = str + obj.getClass().getName() + ",";
      }
      if (str.length() > 0) {
        str = str.substring(0, str.length() - 1);
      }
      LOGGER.error("Function \"" + funcName + "(" + str + ")\" not found in \"" + className + "\"");
      return 61103;
    }

    // The class needs a public no-argument constructor; otherwise getConstructor throws
    // NoSuchMethodException.
    Constructor constructor = c.getConstructor();

    Object instance = null;
    // On first use the instance is built and its public init() is called if present; a missing or
    // failing init is only logged at debug level.
    if (getInstance(className) == null) {
      instance = constructor.newInstance();

      try {
        instance.getClass().getMethod("init").invoke(instance);
      } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        LOGGER.debug("class " + className + "doesn't have init()");
      }

      setInstance(className, instance);
    } else {
      instance = getInstance(className);
    }

    // Both checks read the URL stored by callMethod on this thread, or inherited by the runner,
    // and the first nonzero result becomes the call's result.
    if (!this.excludeVerifyUrlMethods.contains(funcName)) {
      if (this.verifyUrl) {
        LOGGER.info("to VerifyURL: " + this.url.get());
        // When verifyUrl is set, the target class must expose a public VerifyURL(String, int)
        // whose result is cast to Integer.
        Method m = instance.getClass().getMethod(VERIFY_URL, String.class, Integer.TYPE);
        LOGGER.info("method: " + m);
        Object verifyResult = m.invoke(instance, this.url.get(), 0);
        LOGGER.info("verifyurl rtn = " + verifyResult);

        if (((Integer)verifyResult).intValue() != 0) {
          LOGGER.error("verifyurl error: " + verifyResult);
          return verifyResult;
        }
      }

      // Runs after VerifyURL and in addition to it, checking against the configured host patterns.
      if (StringUtils.isNotBlank(this.serviSignVerifyUrls)) {
        LOGGER.info("to serviSignVerifyURL: " + this.url.get());
        int verifyResult = serviSignVerifyURL(this.url.get(), 0);
        LOGGER.info("serviSignVerifyURL rtn = " + verifyResult);

        if (verifyResult != 0) {
          LOGGER.error("serviSignVerifyURL error: " + verifyResult);
          return verifyResult;
        }
      }

    }
    else {
      LOGGER.info("method " + funcName + " doesn't need url verifying");
    }

    Method method = null;
    long startTime;
    if (params.length > 0) {
      LOGGER.info("params.length > 0: " + Arrays.toString(params));

      Class[] paramsType = new Class[params.length];

      // The arguments' types, wrappers as their primitive counterparts, are logged; the method is
      // looked up by the parameter types of the method matched above.
      for (int i = 0; i < paramsType.length; i++) {
        // A null argument is logged as Object.
        Class type = (params[i] == null) ? Object.class : params[i].getClass();

        if (type.equals(Boolean.class))
          type = Boolean.TYPE;
        else if (type.equals(Character.class))
          type = Character.TYPE;
        else if (type.equals(Byte.class))
          type = Byte.TYPE;
        else if (type.equals(Short.class))
          type = Short.TYPE;
        else if (type.equals(Integer.class))
          type = Integer.TYPE;
        else if (type.equals(Long.class))
          type = Long.TYPE;
        else if (type.equals(Float.class))
          type = Float.TYPE;
        else if (type.equals(Double.class))
          type = Double.TYPE;
        else if (type.equals(Void.class)) {
          type = Void.TYPE;
        }

        paramsType[i] = type;
      }
      method = instance.getClass().getMethod(funcName, matchedTypes);
      LOGGER.info("paramTypes:" + Arrays.toString(paramsType));

      // The timing covers only the invoke, not the lookup or the conversion.
      startTime = System.currentTimeMillis();
      result = method.invoke(instance, params);
      LOGGER.info("!!!!" + funcName + " costs " + (System.currentTimeMillis() - startTime) + " ms");
    } else {
      method = instance.getClass().getMethod(funcName);
      startTime = System.currentTimeMillis();
      result = method.invoke(instance);
      LOGGER.info("!!!!" + funcName + " costs " + (System.currentTimeMillis() - startTime) + " ms");
    }

    // Arrays are joined with a trailing ';', e.g. {"a","b"} gives "a;b;".
    if ((method.getReturnType().isArray()) && (result != null)) {
      String joined = "";
      // Array.get boxes primitive elements, so an int[] of {1,2} also gives "1;2;".
      for (int i = 0; i < Array.getLength(result); i++) {
        joined = joined + Array.get(result, i).toString() + ";";
      }

      result = joined;
    }

    // A null result becomes "void" for void methods and "null" otherwise, so a successful invoke
    // never yields null.
    if (result == null) {
      if (method.getReturnType().toString().equals("void"))
        result = "void";
      else {
        result = "null";
      }
    }
    LOGGER.info("=====invoke rtn = " + result);

    return result;
  }

  @SneakyThrows
  private Class loadClass(String className)
    throws FileNotFoundException, ClassNotFoundException
  {
    try
    {
      // Each call builds a new URLClassLoader over the jar: URL of this file, and Class.forName is
      // told not to initialize the class.
      File componentFile = new File(this.componentName);
      if (!componentFile.exists()) {
        throw new FileNotFoundException();
      }

      LOGGER.info("componentFile: " + componentFile);

      URL componentURL = componentFile.toURI().toURL();
      String urlStr = "jar:" + componentURL + "!/";
      URL[] urls = { new URL(urlStr) };

      ClassLoader cl = new URLClassLoader(urls);

      Class c = Class.forName(className, false, cl);

      LOGGER.info("loaded class: " + c);

      // Works out where the class was actually loaded from, for the log only.
      File f = new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
      LOGGER.info("loaded component file: " + f);

      return c;
    } catch (FileNotFoundException e) {
      // These two are rethrown unchanged so pureCallMethod can map them to 61902 and 61104; other
      // failures, such as a malformed URL, are logged and then rethrown.
      throw e;
    } catch (ClassNotFoundException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error(new SecureCheck().getString("tryLoadClass " + className + ": " + e.toString()));
      throw e;
    }
  }

  /**
   * Returns null on a length mismatch, which pureCallMethod cannot trigger because it matched by
   * arity. Primitive targets are parsed from each argument's toString through Convert, so "42" for
   * an int parameter becomes 42. Other types, including wrappers and String, pass through
   * unchanged.
   */
  private static Object[] convertParams(Object[] params, Class[] paramTypes)
  {
    if (params.length != paramTypes.length) {
      return null;
    }

    Object[] paramsConverted = new Object[params.length];

    for (int i = 0; i < params.length; i++) {
      if (paramTypes[i].equals(Boolean.TYPE))
        paramsConverted[i] = Convert.toBoolean(params[i].toString());
      else if (paramTypes[i].equals(Byte.TYPE))
        paramsConverted[i] = Convert.toByte(params[i].toString());
      else if (paramTypes[i].equals(Short.TYPE))
        paramsConverted[i] = Convert.toShort(params[i].toString());
      else if (paramTypes[i].equals(Integer.TYPE))
        paramsConverted[i] = Convert.toInt(params[i].toString());
      else if (paramTypes[i].equals(Long.TYPE))
        paramsConverted[i] = Convert.toLong(params[i].toString());
      else if (paramTypes[i].equals(Float.TYPE))
        paramsConverted[i] = Convert.toFloat(params[i].toString());
      else if (paramTypes[i].equals(Double.TYPE))
        paramsConverted[i] = Convert.toDouble(params[i].toString());
      else {
        paramsConverted[i] = params[i];
      }
    }
    return paramsConverted;
  }

  /**
   * Returns 0 when no patterns are set or the URL's host matches one of them. Returns 61908
   * otherwise, and also for an unparsable URL or one without a host.
   */
  public int serviSignVerifyURL(String url, int level)
  {
    if (StringUtils.isBlank(this.serviSignVerifyUrls)) {
      return 0;
    }
    String host;
    try
    {
      URI urlObj = new URI(url);
      host = urlObj.getHost();
    } catch (URISyntaxException e) {
      LOGGER.warn(new SecureCheck().getString("ServiSignVerifyURL getHost: " + e));
      return 61908;
    }
    LOGGER.debug("host = [" + host + "]");
    if (StringUtils.isBlank(host)) {
      LOGGER.warn("Can't get host");
      return 61908;
    }

    // split drops trailing empty strings, so "a.com;" yields one pattern, while a string made only
    // of ';' yields none and 0 is returned.
    String[] verifyUrlArr = this.serviSignVerifyUrls.split(";");
    if (verifyUrlArr.length == 0) {
      return 0;
    }

    boolean rtn = false;

    // Allowed hosts are separated by ';', where '*' stands for one host label
    for (String verifyUrl : verifyUrlArr) {
      // For example, "*.example.com" becomes "[\w-]+\.example\.com", which matches
      // "sign.example.com" but not "a.b.example.com", because matches() requires the whole host to
      // fit.
      String patternStr = verifyUrl.replace(".", "\\.").replace("*", "[\\w-]+");
      if (host.matches(patternStr)) {
        rtn = true;
        break;
      }
      // Retried with the pattern lower-cased, so an entry written in upper case still matches a
      // lower-case host.
      if (host.matches(patternStr.toLowerCase())) {
        rtn = true;
        break;
      }
    }

    if (!rtn) {
      return 61908;
    }
    return 0;
  }

  /**
   * Also used by MethodRunner, so both classes log under BaseAdapter.
   */
  static final Logger LOGGER = Logger.getLogger(BaseAdapter.class);
}
