/*
 * Base for external-tool wrappers: keeps the ModuleRunner used to build and run commands and
 * requires a tool check.
 */
package org.ralrilin.external;

import org.ralrilin.modules.ModuleRunner;

public abstract class Factory {

    protected final ModuleRunner runner;

    public Factory(ModuleRunner runner) {
        this.runner = runner;
    }

    public ModuleRunner getRunner() {
        return runner;
    }

    public abstract boolean checkExternal() throws Exception;
}
