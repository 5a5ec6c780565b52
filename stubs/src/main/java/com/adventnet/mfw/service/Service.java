// Stand-in for the outside framework's module-service contract (com.adventnet.mfw.service.Service): the host server
// creates, starts, stops and destroys each module service it loads.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
