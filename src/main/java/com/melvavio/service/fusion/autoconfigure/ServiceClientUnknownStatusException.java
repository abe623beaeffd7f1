package com.melvavio.service.fusion.autoconfigure;

/**
 * Client调用异常
 */
public class ServiceClientUnknownStatusException extends RuntimeException {
}
