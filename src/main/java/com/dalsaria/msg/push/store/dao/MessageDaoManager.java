/*
 * Keeps one process-wide manager, created through the holder class the first time getInstance
 * runs. It hands out a MessageDao that LazyValue builds from the factory below.
 */
package com.dalsaria.msg.push.store.dao;

import com.dalsaria.msg.push.data.local.store.dao.MessageDao;
import com.dalsaria.msg.push.util.lazy.LazyValue;
import com.dalsaria.msg.push.util.lazy.ValueFactory;

public class MessageDaoManager {

    private LazyValue<MessageDao> lazyDao = new LazyValue<>(true, new ValueFactory() {
        @Override
        public Object create() {
            // The factory's only job is to make a new MessageDaoImpl each time create is called.
            return createDao();
        }

        public MessageDao createDao() {
            return new MessageDaoImpl();
        }
    });

    private MessageDaoManager() {
    }

    public static MessageDaoManager getInstance() {
        return InstanceHolder.instance;
    }

    public MessageDao getDao() {
        return lazyDao.get();
    }

    /**
     * The JVM initialises this holder only when getInstance first reads it, so the manager is
     * built once, under the class-initialisation lock.
     */
    private static class InstanceHolder {
        private static MessageDaoManager instance = new MessageDaoManager();
    }
}
