/*
 * Request bodies for the sender API, grouped as static nested classes of an otherwise empty
 * holder. Lombok @Data gives each class getters, setters, equals, hashCode and toString, and
 * Swagger annotations mark every field as required in the API docs.
 */
package com.ralrodor.sender.dto.input;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.beans.ConstructorProperties;

@Data
public class SenderInputDTO {



    @Data
    public  static class SendDTO{

        @ApiModelProperty(value = "hdfsFilePath(文件批次路径)", required = true)
        private String hdfsFilePath;

        @ApiModelProperty(value = "数据类型（p0远航=0 星河=1 银行=2,运营商=3）", required = true)
        private Integer dataType;

        @ConstructorProperties({"hdfsFilePath", "dataType"})
        public SendDTO(String hdfsFilePath, Integer dataType) {
            this.hdfsFilePath = hdfsFilePath;
            this.dataType = dataType;
        }
    }


    @Data
    public static class DateDTO{

        @ApiModelProperty(value = "thedate", required = true)
        private String thedate;
        @ApiModelProperty(value = "数据类型（星河数据：1，非星河数据0）", required = true)
        private Integer dataType;

        @ApiModelProperty(value = "token", required = true)
        private String token;

    }

    @Data
    public static class IdDTO{

        @ApiModelProperty(value = "Id", required = true)
        private Long Id;
        @ApiModelProperty(value = "size", required = true)
        private Long size;

        /**
         * A primitive int, so an absent value reads as 0, while the Long fields stay null.
         */
        @ApiModelProperty(value = "lineCount", required = true)
        private int lineCount;


        @ApiModelProperty(value = "downLoadTime", required = true)
        private Long downLoadTime;


        @ApiModelProperty(value = "token", required = true)
        private String token;
    }


    @Data
    public static class FileCntDTO{

        @ApiModelProperty(value = "thedate(上传数据时间，例如：2019-01-24)", required = true)
        private String thedate;

        @ApiModelProperty(value = "token", required = true)
        private String token;
    }

    @Data
    public static class FileNoDTO{

        @ApiModelProperty(value = "hdfsFilePath(文件批次路径)", required = true)
        private String hdfsFilePath;

        @ApiModelProperty(value = "数据类型（星河数据：1，非星河数据0）", required = true)
        private Integer dataType;

        /**
         * A String, not a boolean, so the documented values true and false arrive as text.
         */
        @ApiModelProperty(value = "是否同步(true,false)，同步(慢，需要等接口返回结果)，异步(快，不需要等待接口结果)", required = true)
        private String isSyn;
    }

}
