/*
 * Declares the outcome callbacks: onSuccess with an ID set, and onFail.
 */
package com.zoho.onprem.fw.entity.handler;

import java.util.Set;

@Deprecated
public interface GeneralHandler<ID> {

    void onSuccess(Set<ID> ids);

    void onFail(Exception exception) throws Exception;

}
