package com.product.component;

import com.shiji.core.service.ILogRecoderService;

/**
 * 默认日志记录服务（记录到日志文件）
 */
public class ILogFileRecoderServiceImpl implements ILogRecoderService {
}
