package com.product.component;

import com.shiji.core.service.ILogRecoderService;

/**
 * 默认日志记录服务
 */
public class ILogFileRecoderServiceImpl implements ILogRecoderService {
}
