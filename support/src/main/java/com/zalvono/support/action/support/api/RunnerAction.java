/*
 * An authenticated API action that, on POST, loads the class named by the name parameter and
 * checks that it implements Runnable. It then gets an instance from the Guice injector, sets a
 * public boolean forceRun field on it to true when one exists, and runs it. Failures are gathered
 * in errors, which is sent as the JSON response. The returned result code picks the HTTP status,
 * and "error" maps to 400.
 */
package com.zalvono.support.action.support.api;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.error.Errors;

import java.lang.reflect.Field;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.JSON;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.content.json.annotation.JSONResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(requiresAuthentication = true, scheme = "api")
@JSON(status = 400, code = "error")
@Status.List({
        @Status(code = "success", status = 200),
        @Status(code = "unauthenticated", status = 401),
        @Status(code = "unauthorized", status = 401),
        @Status(code = "not-allowed", status = 405),
        @Status(code = "not-implemented", status = 501)})
public class RunnerAction {

    @JSONResponse
    public Errors errors = new Errors();

    public String name;

    private static final Logger logger = LoggerFactory.getLogger(RunnerAction.class);

    private final Injector injector;

    @Inject
    public RunnerAction(Injector injector) {
        this.injector = injector;
    }

    // Returns "success" only after run() returns normally. Any exception from creating or running
    // the instance becomes a general error that carries its message.
    public String post() {

        Class<? extends Runnable> runnableClass = getRunnableClass();

        // getRunnableClass returns null only after adding an error, so this check also keeps a
        // null class from reaching the injector.
        if (!errors.empty()) {
            return "error";
        }

        try {

            Runnable runnable = getInstance(runnableClass);

            if (runnable == null) {
                return "error";
            }

            runnable.run();

            return "success";

        } catch (Exception e) {
            errors.addGeneralError("[exception]", "An error occurred. " + e.getMessage());
        }

        return "error";

    }

    /**
     * Creates the instance through the injector and, if it has a public forceRun field, sets it to true.
     */
    private <T> T getInstance(Class<T> runnableClass) {
        T runnable = null;
        Field field = null;

        try {
            runnable = injector.getInstance(runnableClass);
            // getField finds only public fields, inherited ones included.
            field = runnable.getClass().getField("forceRun");

        } catch (NoSuchFieldException e) {
            logger.info("No field named 'forceRun' found, will not attempt to set it");
            return runnable;
        }

        try {
            // If forceRun is not a boolean, setBoolean throws IllegalArgumentException, which is
            // not caught here and reaches the catch in post.
            field.setAccessible(true);
            field.setBoolean(runnable, true);
        } catch (IllegalAccessException e) {
            // The instance is still returned, so post runs it and returns "success" even though
            // this error was recorded.
            errors.addGeneralError("[exception]", "Failed to set forceRun." + e.getMessage());
            logger.error("Failed to set forceRun", e);
        }

        return runnable;
    }

    private Class<? extends Runnable> getRunnableClass() {
        if (name == null) {
            errors.addFieldError("name", "[missing]name", "name parameter is required.");
            return null;
        }

        Class<?> runnableClass = null;

        try {
            // Passing false leaves static initializers unrun until the injector creates the
            // instance.
            runnableClass = Class.forName(name, false, RunnerAction.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            errors.addGeneralError("[exception]", "ClassNotFoundException : " + e.getMessage());
            return null;
        }

        // For example, "java.lang.Thread" passes, while "java.lang.String" is rejected with
        // [invalid]name.
        if (!Runnable.class.isAssignableFrom(runnableClass)) {
            errors.addFieldError("name", "[invalid]name", "name parameter must be a Runnable class.");
            return null;
        }

        return runnableClass.asSubclass(Runnable.class);
    }

}
