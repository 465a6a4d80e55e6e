// Stand-in for com.shiji.core.service.ILogRecoderService of a library that is not served.
package com.shiji.core.service;

/**
 * 日志记录服务
 */
public interface ILogRecoderService {
}
