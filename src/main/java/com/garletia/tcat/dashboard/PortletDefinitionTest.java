/*
 * Checks, without starting Tomcat, that the admin gets exactly four global portlets, and that a
 * second lookup still returns four rather than adding duplicates.
 */
package com.garletia.tcat.dashboard;

import com.garletia.console.dashboard.PortletDefinitionDao;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.tcat.provision.AbstractTomcatTest;

import java.util.List;

public class PortletDefinitionTest extends AbstractTomcatTest {

    protected PortletDefinitionDao portletDefinitionDao;

    public PortletDefinitionTest() {
        startTomcat = false;
    }

    public void testDefaultDefinitions() throws Exception {

        List<PortletDefinition> global = portletDefinitionDao.getGlobalPortlets(getAdmin());
        assertEquals(4, global.size());

        global = portletDefinitionDao.getGlobalPortlets(getAdmin());
        assertEquals(4, global.size());
    }

}
