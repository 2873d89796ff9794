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

/**
 * Runs a public method of a class loaded from the jar at componentName, after white-list and URL
 * checks. Failures come back as Integer codes rather than exceptions.
 */
public abstract class BaseAdapter
{
  public static final String HEART_BEAT = "heartbeat";
  private final String componentName;

  protected BaseAdapter(String componentName)
  {
    this.componentName = componentName;
  };

  public String getComponentName() {
    return this.componentName;
  }

  private boolean verifyUrl = false;
  private String serviSignVerifyUrls = null;
  private Set excludeVerifyUrlMethods = new HashSet();
  private boolean allWhite = false;

  private Map whiteLists = new HashMap();
  private Map instances = new HashMap();

  protected void setInstance(String className, Object object) {
    this.instances.put(className, object);
  }
  protected Object getInstance(String className) {
    return this.instances.get(className);
  }

  /**
   * Static, so at most one timed call is pending across all adapters; it is cleared only once its
   * result is collected or it expires.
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
    this.excludeVerifyUrlMethods = new HashSet(Arrays.asList(methodClasses));
  }

  protected void setAllWhite(boolean allWhite) {
    this.allWhite = allWhite;
  }

  protected void setWhite(String className, String[] methodNames)
  {
    this.whiteLists.put(className, new HashSet(Arrays.asList(methodNames)));
  }

  /**
   * allWhite overrides the per-class lists. A class with no list denies every method.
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
    return ((Set)this.whiteLists.get(className)).contains(methodName);
  }

  // With a time limit the call runs in a background runner; while it is still busy after the wait, "heartbeat" is returned.
  @SneakyThrows
  public Object callMethod(String url, String cName, String funcName, Object[] params, int timelimitSec)
  {
    this.url.set(url);

    // The runner is shared by all adapters, so it is checked, polled and cleared under one lock.
    synchronized (BaseAdapter.class) {
      // While a runner exists, this call only polls it; its own cName, funcName and params are not
      // run.
      if ((runner != null) || (timelimitSec > 0)) {
        if (runner == null) {
          LOGGER.info(funcName + " new start MethodRunner");
          runner = new MethodRunner(this, cName, funcName, params, timelimitSec);
          runner.start();
        }

        LOGGER.info(funcName + " before for");

        long startTime = System.currentTimeMillis();
        // Each call waits at most 8 s, polling every 100 ms, even when timelimitSec is longer.
        while ((System.currentTimeMillis() - startTime < 8000L) && (!runner.isExpired()) && (runner.getResult() == null)) {
          Thread.sleep(100L);
        }
        LOGGER.info(funcName + " after for");

        // Result is checked before expiry, so a run that finished with a result counts as success
        // even though its thread is TERMINATED.
        if (runner.getResult() != null) {
          Object result = runner.getResult();
          LOGGER.info(new SecureCheck().getString(new StringBuilder().append("normal return ").append(funcName).append(": [").append(result).append("]").toString()));
          runner = null;
          return result;
        }
        if (runner.isExpired()) {
          LOGGER.info(funcName + " runner isExpired");
          runner = null;
          return Integer.valueOf(61105);
        }
        LOGGER.info(new StringBuilder().append("return ").append(funcName).append(" heartbeat").toString());
        // The runner is kept, so a later call can collect its result.
        return "heartbeat";
      }
    }

    LOGGER.info(funcName + " to normal callMethod");
    return callMethod(url, cName, funcName, params);
  }

  public Object callMethod(String url, String cName, String funcName, Object[] params)
  {
    this.url.set(url);
    // Untimed calls are refused while a timed call is still pending.
    if (runner != null) {
      LOGGER.info(funcName + " return heartbeat due to previous");

      return "heartbeat";
    }

    // Any exception is logged and null is returned.
    Object rtn = null;
    try {
      rtn = pureCallMethod(cName, funcName, params);
    } catch (NoSuchMethodException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (SecurityException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (InstantiationException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (IllegalAccessException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (IllegalArgumentException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (InvocationTargetException e) {
      LOGGER.error("pureCallMethod exception", e);
    } catch (Exception e) {
      LOGGER.error("pureCallMethod exception", e);
    }

    return rtn;
  }

  /**
   * Returns the call's result or an Integer code: 61902 jar missing, 61104 class missing, 61102
   * not white-listed, 61103 no matching method, or a nonzero URL check result.
   */
  final Object pureCallMethod(String className, String funcName, Object[] params)
    throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    LOGGER.info(new StringBuilder().append("pureCallMethod: className=").append(className).append(", methodName=").append(funcName).toString());
    LOGGER.info(new StringBuilder().append("pureCallMethod: params=").append(Arrays.toString(params)).toString());

    Constructor con = null;
    boolean paramMatched = true;
    Class c2 = null;
    Class[] matchedTypes = null;

    Class c = null;
    try
    {
      c = loadClass(className);
    } catch (FileNotFoundException e) {
      LOGGER.error(new StringBuilder().append("Component \"").append(this.componentName).append("\" not exist.").toString());
      return Integer.valueOf(61902);
    }
    catch (ClassNotFoundException e) {
      LOGGER.error(new StringBuilder().append("class \"").append(className).append("\" not found in \"").append(this.componentName).append("\"").toString());
      return Integer.valueOf(61104);
    }

    Object result = null;
    c2 = c;

    // Keeps only public methods declared by the class itself; inherited ones are dropped.
    LinkedHashSet allMethodSet = new LinkedHashSet(Arrays.asList(c2.getMethods()));
    LinkedHashSet declaredMethodSet = new LinkedHashSet(Arrays.asList(c2.getDeclaredMethods()));
    allMethodSet.retainAll(declaredMethodSet);
    Method[] allMethods = (Method[])allMethodSet.toArray(new Method[allMethodSet.size()]);

    for (Method m : allMethods) {
      // Matching is by name and argument count only; the first such method decides the conversion
      // types.
      if ((!funcName.equals(m.getName())) || (params.length != m.getParameterTypes().length)) {
        continue;
      }

      // White list is consulted only after a name and arity match, so an unknown name yields
      // 61103, not 61102.
      if (!isWhite(className, funcName)) {
        LOGGER.error(new StringBuilder().append("Function \"").append(funcName).append("\" is not in white list").toString());
        return Integer.valueOf(61102);
      }

      matchedTypes = m.getParameterTypes();
      params = convertParams(params, matchedTypes);
      paramMatched = false;
      break;
    }

    // paramMatched stays true only when no method matched.
    if (paramMatched) {
      String str = "";
      for (Object obj : params) {
        str = new StringBuilder().append(str).append(obj.getClass().getName()).append(",").toString();
      }
      if (str.length() > 0) {
        str = str.substring(0, str.length() - 1);
      }
      LOGGER.error(new StringBuilder().append("Function \"").append(funcName).append("(").append(str).append(")\" not found in \"").append(className).append("\"").toString());
      return Integer.valueOf(61103);
    }

    // The class needs a public no-argument constructor.
    con = c.getConstructor(new Class[0]);

    Object ca = null;
    // One instance per class name is cached for the adapter's lifetime, and init() runs only when
    // it is created. A missing init() or an exception thrown inside it is logged at debug level,
    // and the instance is still cached.
    if (getInstance(className) == null) {
      ca = con.newInstance(new Object[0]);

      Method methodInit = null;
      try {
        methodInit = ca.getClass().getMethod("init", new Class[0]);
        methodInit.invoke(ca, new Object[0]);
      } catch (NoSuchMethodException e) {
        LOGGER.debug(new StringBuilder().append("class ").append(className).append("doesn't have init()").toString());
      } catch (SecurityException e) {
        LOGGER.debug(new StringBuilder().append("class ").append(className).append("doesn't have init()").toString());
      } catch (IllegalAccessException e) {
        LOGGER.debug(new StringBuilder().append("class ").append(className).append("doesn't have init()").toString());
      } catch (IllegalArgumentException e) {
        LOGGER.debug(new StringBuilder().append("class ").append(className).append("doesn't have init()").toString());
      } catch (InvocationTargetException e) {
        LOGGER.debug(new StringBuilder().append("class ").append(className).append("doesn't have init()").toString());
      }

      setInstance(className, ca);
    } else {
      ca = getInstance(className);
    }

    // Names in excludeVerifyUrlMethods are compared with funcName and skip both URL checks.
    if (!this.excludeVerifyUrlMethods.contains(funcName)) {
      if (this.verifyUrl) {
        LOGGER.info(new StringBuilder().append("to VerifyURL: ").append(this.url.get()).toString());
        // With verifyUrl on, the loaded class must have public VerifyURL(String, int) returning
        // Integer. Any nonzero value is returned as the call's result.
        Method m = ca.getClass().getMethod("VerifyURL", new Class[] { String.class, Integer.TYPE });
        LOGGER.info(new StringBuilder().append("method: ").append(m).toString());
        Object verifyResult = m.invoke(ca, new Object[] { this.url.get(), Integer.valueOf(0) });
        LOGGER.info(new StringBuilder().append("verifyurl rtn = ").append(verifyResult).toString());

        if (((Integer)verifyResult).intValue() != 0) {
          LOGGER.error(new StringBuilder().append("verifyurl error: ").append(verifyResult).toString());
          return verifyResult;
        }
      }

      // The host list check runs after the component's own check, so both must pass.
      if (StringUtils.isNotBlank(this.serviSignVerifyUrls)) {
        LOGGER.info(new StringBuilder().append("to serviSignVerifyURL: ").append(this.url.get()).toString());
        Integer verifyResult = Integer.valueOf(serviSignVerifyURL(this.url.get(), 0));
        LOGGER.info(new StringBuilder().append("serviSignVerifyURL rtn = ").append(verifyResult).toString());

        if (((Integer)verifyResult).intValue() != 0) {
          LOGGER.error(new StringBuilder().append("serviSignVerifyURL error: ").append(verifyResult).toString());
          return verifyResult;
        }
      }

    }
    else {
      LOGGER.info(new StringBuilder().append("method ").append(funcName).append(" doesn't need url verifying").toString());
    }

    Method method = null;
    long startTime;
    if (params.length > 0) {
      LOGGER.info(new StringBuilder().append("params.length > 0: ").append(Arrays.toString(params)).toString());

      Class[] paramsType = new Class[params.length];

      // The arguments' types, wrappers as their primitive counterparts, are logged; the method is
      // looked up by the parameter types of the method matched above.
      for (int i = 0; i < paramsType.length; i++) {
        c2 = (params[i] == null) ? Object.class : params[i].getClass();

        if (c2.equals(Boolean.class))
          c2 = Boolean.TYPE;
        else if (c2.equals(Character.class))
          c2 = Character.TYPE;
        else if (c2.equals(Byte.class))
          c2 = Byte.TYPE;
        else if (c2.equals(Short.class))
          c2 = Short.TYPE;
        else if (c2.equals(Integer.class))
          c2 = Integer.TYPE;
        else if (c2.equals(Long.class))
          c2 = Long.TYPE;
        else if (c2.equals(Float.class))
          c2 = Float.TYPE;
        else if (c2.equals(Double.class))
          c2 = Double.TYPE;
        else if (c2.equals(Void.class)) {
          c2 = Void.TYPE;
        }

        paramsType[i] = c2;
      }
      method = ca.getClass().getMethod(funcName, matchedTypes);
      LOGGER.info(new StringBuilder().append("paramTypes:").append(Arrays.toString(paramsType)).toString());

      startTime = System.currentTimeMillis();
      result = method.invoke(ca, params);
      LOGGER.info(new StringBuilder().append("!!!!").append(funcName).append(" costs ").append(System.currentTimeMillis() - startTime).append(" ms").toString());
    } else {
      method = ca.getClass().getMethod(funcName, new Class[0]);
      startTime = System.currentTimeMillis();
      result = method.invoke(ca, new Object[0]);
      LOGGER.info(new StringBuilder().append("!!!!").append(funcName).append(" costs ").append(System.currentTimeMillis() - startTime).append(" ms").toString());
    }

    // Arrays are joined with a trailing ';', e.g. {"a","b"} gives "a;b;".
    if ((method.getReturnType().isArray()) && (result != null)) {
      String arrayAsStringJ = "";
      for (int i = 0; i < Array.getLength(result); i++) {
        Object obj = Array.get(result, i);
        arrayAsStringJ = new StringBuilder().append(arrayAsStringJ).append(obj.toString()).append(";").toString();
      }

      result = arrayAsStringJ;
    }

    // A successful call never returns null: void methods give "void", null results give "null".
    if (result == null) {
      if (method.getReturnType().toString().equals("void"))
        result = "void";
      else {
        result = "null";
      }
    }
    LOGGER.info(new StringBuilder().append("=====invoke rtn = ").append(result).toString());

    return result;
  }

  /**
   * Opens the jar named by componentName. FileNotFoundException means the file is absent.
   */
  @SneakyThrows
  private Class loadClass(String className)
    throws FileNotFoundException, ClassNotFoundException
  {
    try
    {
      File componentFile = new File(this.componentName);
      if (!componentFile.exists()) {
        throw new FileNotFoundException();
      }

      LOGGER.info(new StringBuilder().append("componentFile: ").append(componentFile).toString());

      URL componentURL = componentFile.toURI().toURL();
      // The jar: URL ending in "!/" points at the jar root, e.g. jar:file:/x/c.jar!/.
      String urlStr = new StringBuilder().append("jar:").append(componentURL).append("!/").toString();
      URL[] urls = { new URL(urlStr) };

      // A new loader is built on every call, so c is a fresh Class each time. Later lookups use
      // the cached instance's class instead.
      ClassLoader cl = new URLClassLoader(urls);

      Class c = Class.forName(className, false, cl);

      LOGGER.info(new StringBuilder().append("loaded class: ").append(c).toString());

      // Used only for logging.
      File f = new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
      LOGGER.info(new StringBuilder().append("loaded component file: ").append(f).toString());

      return c;
    } catch (FileNotFoundException e) {
      throw e;
    } catch (ClassNotFoundException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error(new SecureCheck().getString(new StringBuilder().append("tryLoadClass ").append(className).append(": ").append(e.toString()).toString()));
      throw e;
    }
  }

  /**
   * Values bound for primitive parameters are parsed from their toString(), e.g. "42" for an int
   * gives 42. Other values pass unchanged, and char is not converted.
   */
  private static Object[] convertParams(Object[] params, Class[] paramTypes)
  {
    if (params.length != paramTypes.length) {
      return null;
    }

    Object[] paramsConverted = new Object[params.length];

    int i = 0;
    for (i = 0; i < params.length; i++) {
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
   * Returns 0 when the URL's host is allowed or no list is set, and 61908 otherwise, including
   * unparsable URLs and blank hosts.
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
      LOGGER.warn(new SecureCheck().getString(new StringBuilder().append("ServiSignVerifyURL getHost: ").append(e).toString()));
      return 61908;
    }
    LOGGER.debug(new StringBuilder().append("host = [").append(host).append("]").toString());
    if (StringUtils.isBlank(host)) {
      LOGGER.warn("Can't get host");
      return 61908;
    }

    // Example list: "*.example.com;api.example.org".
    String[] verifyUrlArr = this.serviSignVerifyUrls.split(";");
    if (verifyUrlArr.length == 0) {
      return 0;
    }

    boolean rtn = false;

    // Allowed hosts are separated by ';', where '*' stands for one host label
    for (String verifyUrl : verifyUrlArr) {
      // "*.example.com" becomes [\w-]+\.example\.com. String.matches needs a whole-string match,
      // so api.example.com passes while a.b.example.com and example.com fail.
      String patternStr = verifyUrl.replace(".", "\\.").replace("*", "[\\w-]+");
      if (host.matches(patternStr)) {
        rtn = true;
        break;
      }
      // Lowercasing the pattern lets list entries written in upper case match lowercase hosts. The
      // host itself is not lowercased.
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

  static final Logger LOGGER = Logger.getLogger(BaseAdapter.class);
}
