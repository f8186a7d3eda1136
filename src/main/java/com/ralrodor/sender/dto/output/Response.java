/*
 * Generic envelope that pairs a payload with a status code and a message; Lombok generates
 * accessors and both constructors.
 */
package com.ralrodor.sender.dto.output;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口返回结果: code 0 为成功
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {

    private T result;

    private Integer code;

    private String msg;
}
