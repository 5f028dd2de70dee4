package jp.co.zenvovex.and.plugin
