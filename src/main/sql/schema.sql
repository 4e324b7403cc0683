-- Bancos, tabelas e usuario da rotina IntegracaoSapPagamento (MariaDB).
-- Recria os bancos: mariadb < src/main/sql/schema.sql

DROP DATABASE IF EXISTS adapter;
DROP DATABASE IF EXISTS adapter_financeiro;
DROP DATABASE IF EXISTS adapter_comercial;
DROP DATABASE IF EXISTS adapter_rotinas;
DROP DATABASE IF EXISTS adapter_terceiros;
DROP DATABASE IF EXISTS adapter_gateway;

CREATE DATABASE adapter;
CREATE DATABASE adapter_financeiro;
CREATE DATABASE adapter_comercial;
CREATE DATABASE adapter_rotinas;
CREATE DATABASE adapter_terceiros;
CREATE DATABASE adapter_gateway;

-- Usuario do conf.properties (loginBancoAdapter / passwordBancoAdapter)
CREATE USER IF NOT EXISTS 'adapter'@'localhost' IDENTIFIED BY 'adapter';
CREATE USER IF NOT EXISTS 'adapter'@'127.0.0.1' IDENTIFIED BY 'adapter';
GRANT ALL ON adapter.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';
GRANT ALL ON adapter_financeiro.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';
GRANT ALL ON adapter_comercial.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';
GRANT ALL ON adapter_rotinas.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';
GRANT ALL ON adapter_terceiros.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';
GRANT ALL ON adapter_gateway.* TO 'adapter'@'localhost', 'adapter'@'127.0.0.1';

-- adapter (urlAdapter)
CREATE TABLE adapter.TB_Configuracoes (
  ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
  ValorConfiguracao VARCHAR(1000)
);
-- Senha: AES_ENCRYPT(senha, chaveCriptografia do conf.properties)
CREATE TABLE adapter.TB_ServidorIntegracaoSap (
  IDServidorIntegracaoSap INT AUTO_INCREMENT PRIMARY KEY,
  URL VARCHAR(255) NOT NULL,
  Porta INT NOT NULL,
  Login VARCHAR(100),
  Senha VARBINARY(255)
);
INSERT INTO adapter.TB_Configuracoes VALUES ('EMAILS_INTEGRACAO', 'financeiro@localhost');

-- adapter_terceiros (bdTerceiros)
CREATE TABLE adapter_terceiros.TB_Empresa (
  IDEmpresa INT PRIMARY KEY,
  IDFilialSap VARCHAR(20),
  DataLimiteLCMPagamentoSap DATE NOT NULL
);

-- adapter_comercial (urlAdapterComercial, bdComercial)
CREATE TABLE adapter_comercial.TB_Configuracoes (
  ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
  ValorConfiguracao VARCHAR(1000)
);
CREATE TABLE adapter_comercial.TB_Cliente (
  IDCliente BIGINT PRIMARY KEY,
  CPF VARCHAR(14),
  CNPJ VARCHAR(18)
);
INSERT INTO adapter_comercial.TB_Configuracoes VALUES
  ('ID_USUARIO_TAREFAS_AUTOMATICAS', '1'),
  ('CARDCODE_DOCUMENTO_INTEGRACAO_CLIENTES_SAP', '0');

-- adapter_rotinas (urlAdapterRotinas)
CREATE TABLE adapter_rotinas.TB_ControleExecucaoRotina (
  IDControleExecucaoRotina BIGINT AUTO_INCREMENT PRIMARY KEY,
  `Status` VARCHAR(20),
  PID BIGINT,
  DataInicio DATETIME,
  DataFim DATETIME,
  IDUsuario BIGINT,
  NomeArquivo VARCHAR(255)
);
CREATE TABLE adapter_rotinas.TB_ParametroExecucaoRotina (
  IDParametroExecucaoRotina BIGINT AUTO_INCREMENT PRIMARY KEY,
  IDControleExecucaoRotina BIGINT NOT NULL,
  NomeParametro VARCHAR(100) NOT NULL,
  ValorParametro VARCHAR(255)
);

-- adapter_gateway (banco_gateway)
CREATE TABLE adapter_gateway.TB_Usuario (
  IDUsuario BIGINT PRIMARY KEY,
  NomeUsuario VARCHAR(100),
  EmailUsuario VARCHAR(255)
);

-- adapter_financeiro (urlAdapterFinanceiro)
CREATE TABLE adapter_financeiro.TB_Configuracoes (
  ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
  ValorConfiguracao VARCHAR(1000)
);
INSERT INTO adapter_financeiro.TB_Configuracoes VALUES ('INTEGRA_PAGAMENTO_SAP', '1');

CREATE TABLE adapter_financeiro.TB_ContaFinanceira (
  IDContaFinanceira INT PRIMARY KEY,
  IDEmpresa INT NOT NULL,
  CodigoSap VARCHAR(50)
);
CREATE TABLE adapter_financeiro.TB_FormaCobranca (
  IDFormaCobranca INT PRIMARY KEY,
  IDContaFinanceira INT NOT NULL,
  CodigoSap VARCHAR(50)
);
CREATE TABLE adapter_financeiro.TB_FormaPagamento (
  IDFormaPagamento INT PRIMARY KEY,
  Descricao VARCHAR(100),
  IsDebito TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE adapter_financeiro.TB_BandeiraCartao (
  IDBandeiraCartao INT PRIMARY KEY,
  CodigoCreditoSap VARCHAR(50),
  CodigoDebitoSap VARCHAR(50)
);
CREATE TABLE adapter_financeiro.TB_BandeiraCartaoEmpresa (
  IDBandeiraCartaoEmpresa INT PRIMARY KEY,
  CodigoCreditoSap VARCHAR(50),
  CodigoDebitoSap VARCHAR(50)
);
-- TipoPagamento: LOJA, RETORNO, PARCIAL ou RENEGOCIACAO; IsPagamentoIntegrado: N, S ou E
CREATE TABLE adapter_financeiro.TB_Fatura (
  IDFatura BIGINT PRIMARY KEY,
  IDCliente BIGINT NOT NULL,
  IDFormaCobranca INT NOT NULL,
  IDFormaPagamento INT,
  NumeroBoleto VARCHAR(50),
  NumeroDocumento VARCHAR(50),
  DataLancamento DATE,
  DataVencimento DATE,
  DataPagamento DATE,
  Valor DECIMAL(15,2) NOT NULL,
  ValorPago DECIMAL(15,2),
  MultaValorPago DECIMAL(15,2),
  JurosValorPago DECIMAL(15,2),
  DescontoValorPago DECIMAL(15,2),
  TipoPagamento VARCHAR(20),
  CodigoAutorizacaoCartao VARCHAR(50),
  TIDCartao VARCHAR(50),
  IDBandeiraCartao INT,
  IDBandeiraCartaoEmpresa INT,
  IsNegociacao TINYINT NOT NULL DEFAULT 0,
  IsCancelado TINYINT NOT NULL DEFAULT 0,
  IsPagamentoIntegrado CHAR(1) NOT NULL DEFAULT 'N',
  codfat VARCHAR(20)
);
CREATE TABLE adapter_financeiro.TB_Nota (
  IDNota BIGINT PRIMARY KEY,
  IDEmpresa INT NOT NULL,
  Valor DECIMAL(15,2) NOT NULL,
  DataEmissao DATE NOT NULL
);
CREATE TABLE adapter_financeiro.TB_ItemNota (
  IDItemNota BIGINT PRIMARY KEY,
  IDNota BIGINT NOT NULL
);
CREATE TABLE adapter_financeiro.TB_FaturamentoMes (
  IDFaturamentoMes BIGINT PRIMARY KEY,
  IDFatura BIGINT NOT NULL,
  IDItemNota BIGINT,
  IDDocumentoSap VARCHAR(50),
  IDFormaCobranca INT,
  Valor DECIMAL(15,2),
  Desconto DECIMAL(15,2),
  DataGeracaoFaturamento DATE,
  IsIntegrado CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE TABLE adapter_financeiro.TB_FaturaParcelamento (
  IDFaturaParcelamento BIGINT AUTO_INCREMENT PRIMARY KEY,
  IDFatura BIGINT NOT NULL,
  IDFaturaAntiga BIGINT NOT NULL,
  IDItemNotaAntiga BIGINT,
  NumeroParcela INT,
  QtdeParcela INT,
  Juros DECIMAL(15,2),
  Multa DECIMAL(15,2),
  ValorDesconto DECIMAL(15,2)
);
CREATE TABLE adapter_financeiro.TB_Receita (
  IDReceita BIGINT PRIMARY KEY,
  IDContaFinanceira INT NOT NULL,
  IDCliente BIGINT NOT NULL,
  NumeroBoleto VARCHAR(50),
  DocumentoGerador VARCHAR(50)
);
CREATE TABLE adapter_financeiro.TB_PagamentoReceita (
  IDPagamentoReceita BIGINT AUTO_INCREMENT PRIMARY KEY,
  IDReceita BIGINT NOT NULL,
  DataPagamento DATE,
  ValorPago DOUBLE NOT NULL DEFAULT 0,
  ValorDescontoPagamento DOUBLE NOT NULL DEFAULT 0,
  ValorJurosPago DOUBLE NOT NULL DEFAULT 0,
  ValorMultaPaga DOUBLE NOT NULL DEFAULT 0,
  IsPagamentoIntegrado CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE TABLE adapter_financeiro.TB_LogIntegracaoFatura (
  IDLogIntegracaoFatura BIGINT AUTO_INCREMENT PRIMARY KEY,
  Acao TEXT,
  TipoAcao VARCHAR(50),
  DataLog DATETIME,
  IDFatura BIGINT,
  IDUsuario BIGINT
);
-- Notas ja fechadas no SAP: ficam fora dos pagamentos parciais
CREATE TABLE adapter_financeiro.TB_NotaFechadaSAP (
  IDNotaFechadaSAP BIGINT AUTO_INCREMENT PRIMARY KEY,
  DocEntry VARCHAR(50) NOT NULL
);
CREATE TABLE adapter_financeiro.TB_FaturaCarneSAP (
  IDFaturaCarneSAP BIGINT AUTO_INCREMENT PRIMARY KEY,
  Codfat VARCHAR(20) NOT NULL,
  DocEntry VARCHAR(50) NOT NULL
);
CREATE TABLE adapter_financeiro.TB_ControlePagamentoSAP (
  IDControlePagamentoSAP BIGINT AUTO_INCREMENT PRIMARY KEY,
  IDDocumentoSAP VARCHAR(50) NOT NULL,
  ValorPagoNota DOUBLE NOT NULL DEFAULT 0,
  DataUltimaAlteracao DATETIME
);
