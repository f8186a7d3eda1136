#!/bin/sh
# 合并目录 $1 下载的csv分片为一个文件, 输出合并后的文件名; 没有分片则不输出
cd "$1" || exit 1
ls ./*.csv > /dev/null 2>&1 || exit 0
awk 1 ./*.csv > merged.txt
echo merged.txt
