// Stand-in for LitePal's ClusterQuery (org.litepal:core): the result of DataSupport.order.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    private final String orderBy;

    ClusterQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, orderBy, null);
    }
}
