/*
 * Sets up a Tomcat 6 test holding a ScriptManager field; its only test, testScript, has an empty
 * body.
 */
package com.garletia.tcat;

import com.garletia.tcat.agent.Tomcat6xSupport;
import com.garletia.tcat.provision.AbstractTomcatTest;

import org.mule.galaxy.script.ScriptManager;

public class StartupScriptTest extends AbstractTomcatTest {
    
    protected ScriptManager scriptManager;

    public StartupScriptTest() {
        setTomcatSupport(new Tomcat6xSupport());
    }    

    public void testScript() throws Exception {
    }

}
