#!/bin/sh
# 给文件 $1 加上标题行
sed -i '1i uid,feature,label' "$1"
