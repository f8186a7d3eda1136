#!/bin/sh
# 给运营商数据文件 $1 加上标题行
sed -i '1i mobile,feature,label' "$1"
