/*
 * Stand-in for the web MVC framework's request handling (not served by any registry), written from
 * the actions and workflows of this project: an action is served at the URI of its package path after
 * "action" and its class name; request parameters fill its public fields by dotted name; get() or
 * post() runs by the request's method; the result code is answered by @JSON, @Status or the FreeMarker
 * view /templates/{uri}-{code}.ftl, else /templates/{uri}.ftl. A URI with no action renders its view.
 */
package org.primeframework.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;
import io.melrozo.http.server.HTTPResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.primeframework.mvc.action.ActionInvocation;
import org.primeframework.mvc.action.ActionInvocationStore;
import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.JSON;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.content.json.annotation.JSONResponse;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.http.HTTPRequest;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.security.SecurityScheme;
import org.primeframework.mvc.security.UnauthenticatedException;
import org.primeframework.mvc.security.UnauthorizedException;
import org.primeframework.mvc.util.Classpath;
import org.primeframework.mvc.workflow.Workflow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler implements HttpHandler {
  private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

  private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);

  private final Map<String, Class<?>> actions = new HashMap<>();

  private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);

  private final Injector injector;

  public RequestHandler(Injector injector) {
    this.injector = injector;
    freemarker.setClassForTemplateLoading(RequestHandler.class, "/templates");
    freemarker.setDefaultEncoding("UTF-8");
    DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34);
    wrapper.setExposeFields(true);
    freemarker.setObjectWrapper(wrapper.build());
    for (String name : Classpath.getCurrentClassPath().getNames()) {
      findActions(new File(name));
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    HTTPRequest request = new HTTPRequest();
    request.method = exchange.getRequestMethod();
    request.path = exchange.getRequestURI().getPath();
    exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
    parseParameters(request, exchange.getRequestURI().getRawQuery());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (String.valueOf(request.getHeader("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
      parseParameters(request, body);
    }

    RequestContext context = new RequestContext(request);
    current.set(context);
    try {
      if (injector.getExistingBinding(Key.get(Workflow.class)) != null) {
        injector.getInstance(Workflow.class).perform(() -> invoke(context));
      } else {
        invoke(context);
      }
    } catch (Exception e) {
      logger.error("Request [" + request.method + " " + request.path + "] failed", e);
      context.response.status = 500;
      context.response.body.reset();
    } finally {
      current.remove();
    }

    context.response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
    byte[] bytes = context.response.body.toByteArray();
    exchange.sendResponseHeaders(context.response.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Object convert(Class<?> type, String value) {
    if (type == Integer.class || type == int.class) {
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException e) {
        return null;
      }
    } else if (type == Boolean.class || type == boolean.class) {
      return value.equals("true") || value.equals("on");
    }

    return value.isEmpty() ? null : value;
  }

  private static String uri(String className) {
    String path = className.substring(className.lastIndexOf(".action.") + ".action.".length(), className.length() - "Action".length());
    return "/" + path.replace('.', '/').replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
  }

  private void addAction(String resource) {
    if (!resource.contains("/action/") || !resource.endsWith("Action.class") || resource.contains("$")) {
      return;
    }

    String className = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
    try {
      Class<?> type = Class.forName(className, false, RequestHandler.class.getClassLoader());
      if (type.isAnnotationPresent(Action.class)) {
        actions.put(uri(className), type);
      }
    } catch (ClassNotFoundException | LinkageError e) {
      logger.debug("Skipped [" + className + "]", e);
    }
  }

  private void findActions(File entry) {
    try {
      if (entry.isDirectory()) {
        Path root = entry.toPath();
        try (Stream<Path> files = Files.walk(root)) {
          files.forEach(file -> addAction(root.relativize(file).toString().replace(File.separatorChar, '/')));
        }
      } else if (entry.getName().endsWith(".jar") && entry.isFile()) {
        try (JarFile jar = new JarFile(entry)) {
          jar.stream().map(JarEntry::getName).forEach(this::addAction);
        }
      }
    } catch (IOException e) {
      logger.debug("Could not read the class path entry [" + entry + "]", e);
    }
  }

  private void invoke(RequestContext context) throws IOException {
    Class<?> type = actions.get(context.request.path);
    if (type == null) {
      render(context, null, context.request.path, "success");
      return;
    }

    Object action = injector.getInstance(type);
    context.actionInvocationStore.setCurrent(new ActionInvocation(context.request.path));
    String code;
    try {
      Action annotation = type.getAnnotation(Action.class);
      if (annotation.requiresAuthentication()) {
        injector.getInstance(Key.get(new TypeLiteral<Map<String, SecurityScheme>>() {})).get(annotation.scheme()).handle();
      }

      setParameters(action, context.request.parameters);
      Method method = type.getMethod(context.request.method.toLowerCase());
      code = (String) method.invoke(action);
    } catch (UnauthenticatedException e) {
      code = "unauthenticated";
    } catch (UnauthorizedException e) {
      code = "unauthorized";
    } catch (NoSuchMethodException e) {
      code = "not-allowed";
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }

    // A null code: the action answered the request itself, such as with a redirect.
    if (code != null) {
      result(context, action, code);
    }
  }

  private void parseParameters(HTTPRequest request, String text) {
    if (text == null || text.isEmpty()) {
      return;
    }

    for (String pair : text.split("&")) {
      String[] parts = pair.split("=", 2);
      request.parameters.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
  }

  private void render(RequestContext context, Object action, String uri, String code) throws IOException {
    Map<String, Object> model = new HashMap<>();
    if (action != null) {
      for (Method method : action.getClass().getMethods()) {
        if (method.isAnnotationPresent(FormPrepareMethod.class)) {
          try {
            method.invoke(action);
          } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
          }
        }
      }

      for (Field field : action.getClass().getFields()) {
        try {
          model.put(field.getName(), field.get(action));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    model.put("fieldMessages", context.messageStore.fieldMessages);
    model.put("generalMessages", context.messageStore.generalMessages);
    try {
      freemarker.getTemplate(uri + "-" + code + ".ftl");
      uri = uri + "-" + code;
    } catch (TemplateNotFoundException e) {
      // The view of the URI answers every code that has none of its own
    }

    try {
      OutputStreamWriter writer = new OutputStreamWriter(context.response.body, StandardCharsets.UTF_8);
      freemarker.getTemplate(uri + ".ftl").process(model, writer);
      writer.flush();
      context.response.headers.put("Content-Type", "text/html; charset=UTF-8");
    } catch (TemplateNotFoundException e) {
      context.response.status = 404;
    } catch (TemplateException e) {
      throw new IllegalStateException(e);
    }
  }

  private void result(RequestContext context, Object action, String code) throws IOException {
    JSON json = action.getClass().getAnnotation(JSON.class);
    if (json != null && json.code().equals(code)) {
      for (Field field : action.getClass().getFields()) {
        if (field.isAnnotationPresent(JSONResponse.class)) {
          try {
            new ObjectMapper().writeValue(context.response.body, field.get(action));
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }

      context.response.status = json.status();
      context.response.headers.put("Content-Type", "application/json");
      return;
    }

    for (Status status : action.getClass().getAnnotationsByType(Status.class)) {
      if (status.code().equals(code)) {
        context.response.status = status.status();
        return;
      }
    }

    if (code.equals("not-allowed")) {
      context.response.status = 405;
      return;
    }

    render(context, action, context.request.path, code);
  }

  private void setParameters(Object action, Map<String, List<String>> parameters) {
    parameters.forEach((name, values) -> {
      try {
        Object target = action;
        String[] path = name.split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
          target = target.getClass().getField(path[i]).get(target);
        }

        Field field = target.getClass().getField(path[path.length - 1]);
        field.set(target, convert(field.getType(), values.get(0)));
      } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NullPointerException e) {
        logger.debug("Parameter [" + name + "] left out", e);
      }
    });
  }

  /**
   * Binds the objects of the current request.
   */
  public static class RequestModule extends AbstractModule {
    @Override
    protected void configure() {
      bind(HTTPRequest.class).toProvider(() -> current.get().request);
      bind(io.melrozo.http.server.HTTPRequest.class).toProvider(() -> current.get().request);
      bind(HTTPResponse.class).toProvider(() -> current.get().response);
      bind(MessageStore.class).toProvider(() -> current.get().messageStore);
      bind(ActionInvocationStore.class).toProvider(() -> current.get().actionInvocationStore);
    }
  }

  private static class RequestContext {
    public final ActionInvocationStore actionInvocationStore = new ActionInvocationStore();

    public final MessageStore messageStore = new MessageStore();

    public final HTTPRequest request;

    public final HTTPResponse response = new HTTPResponse();

    public RequestContext(HTTPRequest request) {
      this.request = request;
    }
  }
}
